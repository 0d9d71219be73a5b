package com.velradex.my.face3d.exitpage;

import android.app.Activity;

/**
 * Stand-in for the ad and cross-promotion page shown once storage is granted: it shows nothing and
 * only records that its turn came.
 */
public class ExitPageHelper {
    public static boolean exitPageShown;

    public static void showExitPage(Activity activity) {
        exitPageShown = true;
    }
}
