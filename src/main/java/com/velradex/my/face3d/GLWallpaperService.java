/*
 * Runs a live wallpaper whose frames come from a WallpaperRenderer, driven by a GLSurfaceView that
 * is redirected onto the wallpaper's own surface. Each engine builds its renderer and surface view
 * in onCreate, registers for preference changes and turns touch events on. Visibility changes
 * pause and resume the GL thread. Touches and preference changes are passed straight to the
 * renderer. onDestroy unregisters the listener and stops the GL thread.
 */
package com.velradex.my.face3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: each engine runs a WallpaperRenderer on a GL surface inside the wallpaper's
 * own surface, as GLSurfaceView does for an activity.
 */
public class GLWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    public class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
        WallpaperRenderer renderer;
        private WallpaperSurfaceView surfaceView;
        private SharedPreferences prefs;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            prefs = PreferenceManager.getDefaultSharedPreferences(GLWallpaperService.this);
            renderer = new WallpaperRenderer(GLWallpaperService.this, prefs);
            renderer.setEngine(this);
            surfaceView = new WallpaperSurfaceView(GLWallpaperService.this);
            // setRenderer must come before the onResume and onPause calls made in
            // onVisibilityChanged, and the engine's onCreate runs before any visibility change,
            // which keeps that order.
            surfaceView.setRenderer(renderer);
            prefs.registerOnSharedPreferenceChangeListener(this);
            setTouchEventsEnabled(true);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                surfaceView.onResume();
            } else {
                surfaceView.onPause();
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            renderer.onTouch(event);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            renderer.onPreferenceChanged(sharedPreferences, key);
        }

        @Override
        public void onDestroy() {
            // The listener is unregistered first, so no preference change reaches the renderer
            // once its GL thread has stopped.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            surfaceView.onDestroy();
            super.onDestroy();
        }

        /**
         * A GLSurfaceView drawing into the engine's surface instead of a window of its own.
         */
        private class WallpaperSurfaceView extends GLSurfaceView {
            WallpaperSurfaceView(Context context) {
                super(context);
            }

            /**
             * getSurfaceHolder is the enclosing engine's method, so the GL thread draws into the
             * wallpaper surface and not into a window of this view.
             */
            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            void onDestroy() {
                // GLSurfaceView stops its GL thread when it is detached from a window. This view
                // is never added to one, so the detach callback is called directly.
                super.onDetachedFromWindow();
            }
        }
    }
}
