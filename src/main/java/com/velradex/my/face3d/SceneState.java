package com.velradex.my.face3d;

import android.graphics.Bitmap;

/**
 * The editor's shared state: the part indices chosen in the icon lists, the face picture the head
 * is textured with, and the flags the renderer reads on its next frame.
 */
public class SceneState {
    public static int hairIndex;
    public static int eyeIndex;
    public static int noseIndex;
    public static int lipsIndex;
    public static int cheekIndex;
    public static int chinIndex;
    public static int earIndex;
    public static int backgroundIndex;
    /**
     * Set on the UI thread when an icon is tapped, then read and cleared on the GL thread each
     * frame. It is volatile so that thread sees the write.
     */
    public static volatile boolean partsChanged;
    public static boolean captureRequested;
    public static int mode;
    /**
     * Replace the object rather than editing its pixels; SharedBitmapTexture compares by identity
     * to decide when to upload again.
     */
    public static Bitmap wallpaperBitmap;

    /**
     * Starts a fresh editor: every part back to its first model, the flags cleared; the face
     * picture is kept.
     */
    public static void init() {
        hairIndex = eyeIndex = noseIndex = lipsIndex = cheekIndex = chinIndex = earIndex = backgroundIndex = 0;
        partsChanged = captureRequested = false;
    }
}
