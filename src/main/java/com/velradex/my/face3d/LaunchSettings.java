/*
 * Shows the home screen, whose two buttons start the editor and the My Creations grid, and starts
 * the permission requests as the screen opens. Its public static fields are shared across the app.
 * Both ad objects are created anew each time this screen is created, replacing any made before.
 */
package com.velradex.my.face3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velradex.my.face3d.ads.InterstitialAd;
import com.velradex.my.face3d.permission.PermissionHelper;

/**
 * The home screen: leads to the editor and to My Creations, and asks for the permissions at start.
 * It also holds the ad settings that the editor and the share screen read.
 */
public class LaunchSettings extends Activity {
    /**
     * None of these four fields is written here, so they stay false or 0 until other code sets
     * them.
     */
    public static boolean showOnRepeat;
    public static int launchCount;
    public static boolean adCooldownFinished;
    public static int adShownCount;
    public static InterstitialAd popup;
    public static InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_settings);
        popup = new InterstitialAd();
        interstitialAd = new InterstitialAd();
        findViewById(R.id.start_editor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LaunchSettings.this, MainActivity.class));
            }
        });
        findViewById(R.id.my_creations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LaunchSettings.this, CreationDisplayActivity.class));
            }
        });
        PermissionHelper.initialize(this, getString(R.string.app_name));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go back to PermissionHelper, which began the request in onCreate; no
        // extra callback is passed.
        PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults, null);
    }
}
