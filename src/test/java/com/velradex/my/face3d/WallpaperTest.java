/*
 * Checks the wallpaper path end to end: setWallpaper saves a face through the share screen's
 * button, startEngine builds a GLWallpaperService engine and gives its renderer a surface, and
 * drawFrame runs one frame against a shared GLStandIn. Assertions read what that GL recorded:
 * which index counts were drawn, which texture was bound for each, and the renderer's
 * rotationAngle field. Because draws is cleared at each frame and shared by every engine built
 * from the same gl, each check reads only the last frame drawn. Static flags matter, so clean
 * resets them before each test.
 */
package com.velradex.my.face3d;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.velradex.my.face3d.data.ShareData;
import com.velradex.my.face3d.gl.GLStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The live wallpaper as "Set wallpaper" leaves it: GLWallpaperService's engine running
 * WallpaperRenderer, driven through the GL stand-in as the engine's GL thread drives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    // Index counts of the models drawn (3 * (sides - 2)): nose3.obj, lips2.obj, defaultnose.obj.
    private static final int NOSE_3 = 39;
    private static final int LIPS_2 = 57;
    private static final int DEFAULT_NOSE = 30;
    /**
     * 3 * (4 - 2) = 6 indices, by the formula above: a four-sided quad for the background.
     */
    private static final int BACKGROUND = 6;

    private final GLStandIn stand = new GLStandIn();
    private final GL11 gl = stand.gl();
    private File folder;

    @Before
    public void clean() {
        // Both are static, so values left by an earlier test would otherwise carry over.
        SceneState.wallpaperBitmap = null;
        MainActivity.touchActive = false;
        folder = new File(Environment.getExternalStorageDirectory(), "My Face In 3D/.temp");
        // The pictures that picture() writes go into this folder, so it must exist first.
        folder.mkdirs();
    }

    @Test
    public void setWallpaperBuildsTheChosenPartsWithTheSavedFacePicture() throws Exception {
        setWallpaper(3, 0, 2, Color.MAGENTA);
        WallpaperRenderer renderer = startEngine(false).renderer;

        drawFrame(renderer);

        // The nose texture carries the saved face picture, here filled with MAGENTA, while
        // background index 2 gives drawable bg3's pixels.
        assertEquals(Color.MAGENTA, firstPixel(textureDrawnWith(NOSE_3)));
        Bitmap bg3 = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.bg3);
        assertEquals(bg3.getPixel(0, 0), firstPixel(textureDrawnWith(BACKGROUND)));
        // draws holds only this frame's calls because drawFrame clears it first.
        assertEquals(10, stand.draws.size());
    }

    @Test
    public void anotherFaceReloadsOnlyWhatChangedAndAPreviewIgnoresIt() throws Exception {
        setWallpaper(3, 0, 2, Color.MAGENTA);
        GLWallpaperService.WallpaperEngine engine = startEngine(false);
        drawFrame(engine.renderer);

        // Lips and face colour change while the nose stays; the next frame must draw the new lips
        // and the new picture on the nose.
        setWallpaper(3, 2, 2, Color.CYAN);
        drawFrame(engine.renderer);
        assertTrue(drawnCounts().contains(LIPS_2));
        assertTrue(drawnCounts().contains(NOSE_3));
        assertEquals(Color.CYAN, firstPixel(textureDrawnWith(NOSE_3)));

        // The preview engine shares the same gl, so its frames replace the draws list read below.
        GLWallpaperService.WallpaperEngine preview = startEngine(true);
        drawFrame(preview.renderer);
        // Saving nose 0 must not reach the preview: it still draws NOSE_3 and never DEFAULT_NOSE.
        setWallpaper(0, 2, 2, Color.CYAN);
        drawFrame(preview.renderer);
        assertTrue(drawnCounts().contains(NOSE_3));
        assertFalse(drawnCounts().contains(DEFAULT_NOSE));
    }

    @Test
    public void swipesTurnTheHeadOnlyWhenTouchIsOn() throws Exception {
        MainActivity.touchActive = true;
        setWallpaper(3, 0, 2, Color.MAGENTA);
        GLWallpaperService.WallpaperEngine engine = startEngine(false);
        WallpaperRenderer renderer = engine.renderer;

        // A rightward swipe of 200 pixels; after 12 frames the angle must still be rising by more
        // than 1.5 over the next 3.
        swipe(engine, 100, 300);
        float start = turnAfterFrames(renderer, 12);
        assertTrue(turnAfterFrames(renderer, 3) - start > 1.5f);

        // The reverse swipe must make the angle fall by more than 1.5 over 3 frames.
        swipe(engine, 300, 100);
        float turning = turnAfterFrames(renderer, 12);
        assertTrue(turnAfterFrames(renderer, 3) - turning < -1.5f);

        // Touch is saved off when the editor was not touched.
        MainActivity.touchActive = false;
        setWallpaper(3, 0, 2, Color.MAGENTA);
        // Zero frames reads the angle without drawing; drift is how far it moves in 3 frames with
        // no swipe.
        float before = turnAfterFrames(renderer, 0);
        float drift = turnAfterFrames(renderer, 3) - before;
        swipe(engine, 100, 300);
        before = turnAfterFrames(renderer, 0);
        // With touch off, the 3-frame change after the swipe must stay within 0.01 of the drift
        // alone.
        assertEquals(drift, turnAfterFrames(renderer, 3) - before, 0.01f);
    }

    /** The share screen's "Set wallpaper" for a captured face with these parts and face picture. */
    private void setWallpaper(int nose, int lips, int background, int faceColor) throws Exception {
        ShareData face = new ShareData();
        // Both pictures are written fresh on each call; only the wall picture's colour varies, and
        // the tests find it on the nose texture.
        face.setImagePath(picture("temp.png", Color.GRAY));
        face.setWallPath(picture("wall_temp.png", faceColor));
        face.setGallery(true);
        face.setNoseIndex(nose);
        face.setLipsIndex(lips);
        face.setBackgroundIndex(background);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("isCreation", false).putExtra("obj", face);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        share.findViewById(R.id.sh_setwall).performClick();
    }

    /** An engine as the wallpaper system creates it, running or as a preview. */
    private GLWallpaperService.WallpaperEngine startEngine(boolean preview) throws Exception {
        GLWallpaperService service = Robolectric.setupService(GLWallpaperService.class);
        GLWallpaperService.WallpaperEngine engine = (GLWallpaperService.WallpaperEngine) service.onCreateEngine();
        // The connection the system hands an engine; only its preview flag is read here.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Class<?> wrapperClass = Class.forName(WallpaperService.class.getName() + "$IWallpaperEngineWrapper");
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperClass);
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        // onCreate runs first; the renderer then gets a surface as the GL thread would give it,
        // with no EGL config and a 480x800 size.
        engine.onCreate(engine.getSurfaceHolder());
        engine.renderer.onSurfaceCreated(gl, null);
        engine.renderer.onSurfaceChanged(gl, 480, 800);
        return engine;
    }

    private void drawFrame(WallpaperRenderer renderer) {
        stand.draws.clear();
        renderer.onDrawFrame(gl);
    }

    private float turnAfterFrames(WallpaperRenderer renderer, int frames) {
        for (int i = 0; i < frames; i++) {
            drawFrame(renderer);
        }
        return (Float) ReflectionHelpers.getField(renderer, "rotationAngle");
    }

    private static void swipe(GLWallpaperService.WallpaperEngine engine, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // Down at fromX, a move to toX 10 ms later and up 10 ms after that, all at y 400 with no
        // meta state.
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        engine.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, 400, 0));
        engine.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, 400, 0));
    }

    private List<Integer> drawnCounts() {
        List<Integer> counts = new ArrayList<>();
        for (int[] draw : stand.draws) {
            counts.add(draw[1]);
        }
        return counts;
    }

    /**
     * Returns the bytes of the texture bound at the first draw with this index count, or fails
     * listing every count drawn.
     */
    private ByteBuffer textureDrawnWith(int indexCount) {
        for (int[] draw : stand.draws) {
            if (draw[1] == indexCount) {
                return stand.textures.get(draw[0]);
            }
        }
        throw new AssertionError("nothing drawn with " + indexCount + " indices: " + drawnCounts());
    }

    private static int firstPixel(ByteBuffer rgba) {
        // The bytes are RGBA while Color.argb takes alpha first, so MAGENTA stored as FF 00 FF FF
        // reads back as 0xFFFF00FF.
        return Color.argb(rgba.get(3) & 0xff, rgba.get(0) & 0xff, rgba.get(1) & 0xff, rgba.get(2) & 0xff);
    }

    private String picture(String name, int color) throws Exception {
        File file = new File(folder, name);
        ShareActivityTest.writePicture(file, color);
        return file.getAbsolutePath();
    }
}
