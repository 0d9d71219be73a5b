/*
 * Checks what the editor's renderer sends to GL, using a recording GL. That GL logs each draw as a
 * texture name and an index count, keeps each uploaded texture by name and tracks live object
 * names. Each test builds the editor through EditorTest.startEditor and gives the renderer a 64 by
 * 96 surface. It then draws single frames and compares index counts and first texture pixels
 * against the resources or pictures that should be bound. Native graphics mode gives bitmaps real
 * pixels for decoding and compressing. The last test follows the whole photo path: gallery pick,
 * crop result, capture and the share screen launch.
 */
package com.velradex.my.face3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.velradex.my.face3d.crop_mask.Masking_Class;
import com.velradex.my.face3d.data.ShareData;
import com.velradex.my.face3d.gl.GLStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL11;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceRendererTest {
    // Draw order of onDrawFrame: bg, head, ears, forehead, nose, eyes, hair, cheeks, chin, lips.
    private static final int[] DEFAULT_COUNTS = {6, 195, 114, 198, 30, 9, 135, 72, 93, 51};
    /**
     * Positions in that draw order, used to pick out a draw's texture.
     */
    private static final int BG = 0, HEAD = 1, HAIR = 6;

    private MainActivity activity;
    private GLStandIn stand;
    private GL11 gl;

    @Before
    public void setUp() {
        // Parts go back to index 0 so that DEFAULT_COUNTS hold on the first frame, and the touch
        // and active flags start off.
        SceneState.init();
        MainActivity.isActive = false;
        MainActivity.touchActive = false;
    }

    private void startEditorWithSurface() {
        activity = EditorTest.startEditor();
        stand = new GLStandIn();
        gl = stand.gl();
        activity.renderer.onSurfaceCreated(gl, null);
        activity.renderer.onSurfaceChanged(gl, 64, 96);
    }

    private int[] frame() {
        // Only this frame's draws are kept. The main looper is then idled, so work the renderer
        // posts to the UI thread, such as hiding the loading dots, has run before the caller
        // checks views.
        stand.draws.clear();
        activity.renderer.onDrawFrame(gl);
        shadowOf(Looper.getMainLooper()).idle();
        int[] counts = new int[stand.draws.size()];
        // Entry 1 of each recorded draw is its index count. Entry 0 is the bound texture name,
        // which textureOf looks up.
        for (int i = 0; i < counts.length; i++) counts[i] = stand.draws.get(i)[1];
        return counts;
    }

    private ByteBuffer textureOf(int draw) {
        return stand.textures.get(stand.draws.get(draw)[0]);
    }

    /** The first pixel as a texture holds it: R, G, B, A bytes. */
    private static int firstPixel(Bitmap picture) {
        int color = picture.getPixel(0, 0);
        // Rotates ARGB left by 8 bits into R, G, B, A order, the packing
        // SharedBitmapTexture.upload writes. For example, 0xFF102030 becomes 0x102030FF.
        return (color << 8) | (color >>> 24);
    }

    private static int firstPixel(int resId) {
        return firstPixel(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), resId));
    }

    /** Waits for the app's background threads, running what they post to the main thread. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 5 seconds, idling the main looper each time so results
        // posted by background threads are delivered. The test fails if the condition never holds.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Bitmap decode(String path) throws Exception {
        byte[] png = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void firstFrameHidesLoadingAndDrawsEveryPartWithItsTexture() {
        startEditorWithSurface();
        View loading = activity.findViewById(R.id.dotsysmbol);
        // The loading dots show until the first frame is drawn.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertArrayEquals(DEFAULT_COUNTS, frame());
        assertEquals(View.INVISIBLE, loading.getVisibility());
        // Every draw must have bound a texture that was actually uploaded.
        for (int[] draw : stand.draws) assertNotNull("texture of " + draw[1], stand.textures.get(draw[0]));
        // 128 * 128 * 4 = 65536 bytes, a 128 pixel square picture at four bytes a pixel.
        assertEquals(128 * 128 * 4, textureOf(HEAD).remaining());
        assertEquals(firstPixel(R.drawable.default_men_head), textureOf(HEAD).getInt(0));
        assertEquals(firstPixel(R.drawable.bg1), textureOf(BG).getInt(0));
        assertEquals(firstPixel(R.drawable.default_male), textureOf(HAIR).getInt(0));
    }

    @Test
    public void partChoiceReloadsExactlyThatPartOnTheNextFrame() {
        startEditorWithSurface();
        frame();
        // Live GL names after the first frame, compared again once every part has been swapped.
        int names = stand.liveNames.size();
        // {list, draw position, indices of the third model: 3 * (corners - 2)}
        int[][] choices = {{R.id.nose_lay, 4, 36}, {R.id.eyes_lay, 5, 15}, {R.id.male_hair_lay_view, HAIR, 141},
                {R.id.lips_lay, 9, 57}, {R.id.cheeks_lay_view, 7, 78}, {R.id.chin_lay_view, 8, 99}, {R.id.ears_lay, 2, 120}};
        // expected accumulates, so each choice changes one entry and earlier changes stay, and a
        // frame that reloaded any other part would fail. For the nose, 36 = 3 * (14 - 2), a
        // 14-corner model at draw 4 replacing the default 30.
        int[] expected = DEFAULT_COUNTS.clone();
        for (int[] choice : choices) {
            // Row 2 is the third model in each list.
            EditorTest.row(activity, choice[0], 2).performClick();
            assertTrue(SceneState.partsChanged);
            expected[choice[1]] = choice[2];
            assertArrayEquals(expected, frame());
            // The frame that applies the choice also clears partsChanged.
            assertFalse(SceneState.partsChanged);
        }
        // After the loop, the hair draw binds the third hair picture.
        assertEquals(firstPixel(R.drawable.male_2), textureOf(HAIR).getInt(0));
        // Each reload frees the buffers and texture of the model it replaces.
        assertEquals(names, stand.liveNames.size());

        // The background choice changes no count, only the texture bound for draw 0, which is now
        // bg2.
        EditorTest.row(activity, R.id.backgrounds_main, 1).performClick();
        assertArrayEquals(expected, frame());
        assertEquals(firstPixel(R.drawable.bg2), textureOf(BG).getInt(0));
    }

    @Test
    public void saveAfterAFittedPhotoCapturesTheFrameAndOpensShare() throws Exception {
        // Storage permissions are granted up front so the photo can be read and the capture files
        // written on external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startEditorWithSurface();
        frame();
        ShadowActivity shadow = shadowOf(activity);

        // A photo picked in the gallery, then the crop screen returning the fitted face picture.
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        // A real 40 by 40 JPEG is written so the picked file exists on disk.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri picked = Uri.parse("content://gallery/1");
        // The content resolver answers the picked URI with a cursor whose _data column, at index
        // 0, holds the photo's path. Any other column reports -1.
        shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return "_data".equals(column) ? 0 : -1; }
            @Override public String getString(int column) { return photo.getAbsolutePath(); }
            @Override public void close() { }
        });
        // Row 0 of the strip leads to the photo choice. The gallery button then starts a pick for
        // a result.
        EditorTest.row(activity, R.id.face_parts_main_lay, 0).performClick();
        activity.findViewById(R.id.gallery).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        // Returning the picked URI makes the editor start the crop screen, Masking_Class, for a
        // result.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(Masking_Class.class.getName(), crop.intent.getComponent().getClassName());
        Bitmap face = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.rgb(200, 40, 90));
        // The crop screen is not run. The test puts its output in SceneState.wallpaperBitmap,
        // where SharedBitmapTexture reads it, before delivering the crop result.
        SceneState.wallpaperBitmap = face;
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        // The next frame textures the face with the new picture.
        frame();
        // 512 * 512 * 4 = 1048576 bytes, so the head now binds the new picture at full size.
        assertEquals(512 * 512 * 4, textureOf(HEAD).remaining());
        assertEquals(firstPixel(face), textureOf(HEAD).getInt(0));

        // Nose choice 3 must appear in the saved creation. Any activities started up to this point
        // are then drained, so the next one read is the share screen.
        EditorTest.row(activity, R.id.nose_lay, 3).performClick();
        while (shadow.getNextStartedActivity() != null) ;
        activity.findViewById(R.id.capture_save).performClick();
        assertTrue(SceneState.captureRequested);
        // Pressing save only raises the flag. The dialog it shows is waited for on the main
        // looper.
        waitUntil(() -> activity.imageDialog.isShowing());

        // This frame performs the capture and clears the flag. The share screen is started from a
        // background thread, so the test polls for it.
        frame();
        assertFalse(SceneState.captureRequested);
        waitUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        ShareData data = (ShareData) share.getSerializableExtra("obj");
        File dir = new File(Environment.getExternalStorageDirectory(), "My Face In 3D/.temp");
        // The capture writes temp.png, and the face picture as wall_temp.png, under My Face In
        // 3D/.temp on external storage.
        assertEquals(new File(dir, "temp.png").getAbsolutePath(), data.getImagePath());
        assertEquals(new File(dir, "wall_temp.png").getAbsolutePath(), data.getWallPath());
        Bitmap captured = decode(data.getImagePath());
        // 64 * 96 = 6144 pixels, the surface size. It is compared as a product, so either
        // orientation passes.
        assertEquals(64 * 96, captured.getWidth() * captured.getHeight());
        Bitmap wall = decode(data.getWallPath());
        // The wallpaper file keeps the face picture's size and colour, not the rendered frame.
        assertEquals(512, wall.getWidth());
        assertEquals(Color.rgb(200, 40, 90), wall.getPixel(0, 0));
        assertEquals(3, data.getNose());
        // MainActivity.isActive, false at setUp, is true once the share screen has been launched.
        assertTrue(MainActivity.isActive);

        // While that capture is pending, another request is dropped.
        activity.findViewById(R.id.capture_save).performClick();
        // The flag goes up again and the frame clears it, yet after 300 ms and an idle no further
        // activity has started.
        assertTrue(SceneState.captureRequested);
        frame();
        assertFalse(SceneState.captureRequested);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getNextStartedActivity());
    }
}
