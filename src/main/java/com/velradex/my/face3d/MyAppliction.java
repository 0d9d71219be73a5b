/*
 * Creates one AppComponent with this application when the process starts, and keeps it in a field.
 */
package com.velradex.my.face3d;

import android.app.Application;

import com.velradex.my.face3d.data.AppComponent;

public class MyAppliction extends Application {

    private AppComponent appInitializer;

    @Override
    public void onCreate() {
        super.onCreate();

        appInitializer = new AppComponent(this);
    }

}
