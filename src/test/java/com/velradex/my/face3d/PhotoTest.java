/*
 * Tests how a face picture reaches the editor: the editor's photo item opens a chooser, a gallery
 * pick or a camera shot is resolved to a file path, and the mask screen shows that file and, on
 * ok, writes a face bitmap into SceneState. The Media provider registered under the "media"
 * authority answers every content query with the file set in its static path field, so each test
 * decides what a pick resolves to by setting that field before delivering the result. Pictures are
 * written to external storage red over blue, so turns and flips can be checked by sampling pixels,
 * and touches are built as raw MotionEvents to drive drag, pinch and twist on the mask.
 */
package com.velradex.my.face3d;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.velradex.my.face3d.crop_mask.Masking_Class;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The photo flow: gallery or camera picture -> square mask -> face picture back in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /**
     * MediaStore stand-in: every query answers one row whose DATA column is {@link #path}, or no row
     * while it is null; a file scan (asked by Android when a camera intent carries a file: output)
     * answers the file's uri.
     */
    public static class Media extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the test code share one value;
         * set back to null before each test.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The row holds one value, so a set path fits only a query asking for a single column;
            // with a null path the cursor is empty, which makes a pick resolve to no file.
            if (path != null) cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // SceneState.init and the null path run before every test so a face or picture path from
        // an earlier test cannot leak in; storage is granted here, and only the refusal test takes
        // it back.
        SceneState.init();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Media.class, "media");
        Media.path = null;
    }

    @Test
    public void galleryPictureOpensInMaskAndOkGivesTheEditorItsFace() {
        File picture = picture("gallery.png", 200, 200, Bitmap.CompressFormat.PNG);
        MainActivity editor = editor();
        editor.findViewById(R.id.capture_save).performClick();
        // Before any face exists, capture_save only shows this prompt and leaves the capture flag
        // unset.
        assertEquals("Please Select Your Picture", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(SceneState.captureRequested);

        Intent maskIntent = pickInGallery(editor, picture);
        // A gallery pick gives the mask isfrom 1, the path from the provider's row and angle 0, as
        // a PNG written here carries no EXIF orientation.
        assertEquals(1, maskIntent.getIntExtra("isfrom", 0));
        assertEquals(picture.getPath(), maskIntent.getStringExtra("path"));
        assertEquals(0, maskIntent.getIntExtra("angle", -1));
        Masking_Class mask = Robolectric.buildActivity(Masking_Class.class, maskIntent).setup().get();
        // Runs whatever the mask posted to the main looper during setup before its shown bitmap is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = shown(mask);
        assertEquals(200, shown.getWidth());
        // (100, 50) lies in the top half of the 200x200 picture, so it is red.
        assertEquals(Color.RED, shown.getPixel(100, 50));

        mask.findViewById(R.id.ok_mask).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(mask).getResultCode());
        assertTrue(mask.isFinishing());
        Bitmap face = SceneState.wallpaperBitmap;
        // Whatever the picture's size, ok yields a 512x512 face; row 128 lies in its top half and
        // row 384 in its bottom half.
        assertEquals(512, face.getWidth());
        assertEquals(512, face.getHeight());
        // Flipped upside down: the picture's blue bottom is the face picture's top.
        assertEquals(Color.BLUE, face.getPixel(256, 128));
        assertEquals(Color.RED, face.getPixel(256, 384));

        // Delivering the mask's ok to the editor is what lets capture_save go ahead this time.
        shadowOf(editor).receiveResult(maskIntent, Activity.RESULT_OK, null);
        editor.findViewById(R.id.capture_save).performClick();
        assertTrue(SceneState.captureRequested);
        // Bounded at five seconds so a dialog that never appears fails the assertion below instead
        // of hanging the test.
        for (long end = System.currentTimeMillis() + 5000; !editor.imageDialog.isShowing() && System.currentTimeMillis() < end; )
            shadowOf(Looper.getMainLooper()).idle(); // the dialog is posted from a thread
        assertTrue(editor.imageDialog.isShowing());
    }

    @Test
    public void cameraPictureWithExifRotationOpensUprightInMask() throws Exception {
        // Declares a camera feature on the package manager before the camera item is tapped.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MainActivity editor = editor();
        editor.findViewById(R.id.camera).performClick();
        IntentForResult shot = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(2, shot.requestCode);
        // The camera output must be this file in the app folder; the test then writes the picture
        // there itself and returns a null data intent.
        File temp = new File(Environment.getExternalStorageDirectory(), "My Face In 3D/temp.jpg");
        assertEquals(Uri.fromFile(temp), shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // 60 wide and 120 high, red on top and blue below; JPEG so ExifInterface can store an
        // orientation in the file.
        picture("My Face In 3D/temp.jpg", 60, 120, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(temp.getPath());
        // A rotate-90 orientation is what the editor must turn into angle 90 for the mask.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(editor).receiveResult(shot.intent, Activity.RESULT_OK, null);

        IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(5, crop.requestCode);
        // A camera shot uses isfrom 2 and the imagePath key, unlike the gallery's isfrom 1 and
        // path key, and passes the output file's absolute path.
        assertEquals(2, crop.intent.getIntExtra("isfrom", 0));
        assertEquals(temp.getAbsolutePath(), crop.intent.getStringExtra("imagePath"));
        assertEquals(90, crop.intent.getIntExtra("angle", -1));
        Bitmap shown = shown(Robolectric.buildActivity(Masking_Class.class, crop.intent).setup().get());
        // Turned 90 degrees, the 60x120 picture becomes 120 wide and 60 high.
        assertEquals(120, shown.getWidth());
        assertEquals(60, shown.getHeight());
        // Turned clockwise: the red top of the picture is now on the right.
        assertTrue(Color.red(shown.getPixel(100, 30)) > 200 && Color.blue(shown.getPixel(100, 30)) < 60);
        assertTrue(Color.blue(shown.getPixel(20, 30)) > 200 && Color.red(shown.getPixel(20, 30)) < 60);
    }

    @Test
    public void dragPinchAndTwistMoveScaleAndTurnThePicture() {
        Masking_Class mask = mask();
        ImageView image = mask.findViewById(R.id.main_image);
        // Down at (100, 100) then a move to (130, 150) is a drag of 30 right and 50 down, which
        // must show up exactly in the matrix translation.
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        float[] start = values(image);
        touch(image, MotionEvent.ACTION_MOVE, 130, 150);
        touch(image, MotionEvent.ACTION_UP, 130, 150);
        float[] moved = values(image);
        assertEquals(start[Matrix.MTRANS_X] + 30, moved[Matrix.MTRANS_X], 0.01f);
        assertEquals(start[Matrix.MTRANS_Y] + 50, moved[Matrix.MTRANS_Y], 0.01f);

        // Each button limits the pinch: horizontal doubles only the x scale, vertical only the y
        // scale and norm both, since every pinch in the loop doubles the distance between the
        // fingers.
        int[] modes = {R.id.horizantal, R.id.vertical, R.id.norm_scale};
        float[][] factors = {{2, 1}, {1, 2}, {2, 2}};
        for (int i = 0; i < modes.length; i++) {
            mask.findViewById(modes[i]).performClick();
            float[] before = values(image);
            twoFingers(image, 50, 200, 250, 200); // fingers 100 px apart move to 200 px apart
            float[] after = values(image);
            assertEquals(before[Matrix.MSCALE_X] * factors[i][0], after[Matrix.MSCALE_X], 0.001f);
            assertEquals(before[Matrix.MSCALE_Y] * factors[i][1], after[Matrix.MSCALE_Y], 0.001f);
        }

        // The second finger's offset (100, 0) from the first, turned 30 degrees, is (100 cos 30,
        // 100 sin 30) = (86.60254, 50), so it ends at (186.60254, 250) while the first finger
        // stays at (100, 200).
        twoFingers(image, 100, 200, 186.60254f, 250); // second finger turns 30 degrees round the first
        float[] turned = values(image);
        // For a matrix that scales by s and turns by t, MSCALE_X is s cos t and MSKEW_Y is s sin
        // t, so their atan2 is t whatever scaling came before.
        assertEquals(30, Math.toDegrees(Math.atan2(turned[Matrix.MSKEW_Y], turned[Matrix.MSCALE_X])), 0.01);
    }

    @Test
    public void pickAnotherReplacesThePictureAndCancelKeepsTheFace() {
        Masking_Class mask = mask();
        // The mask's own gallery button picks with request code 5566 from the external image
        // store.
        mask.findViewById(R.id.mask_gallary).performClick();
        IntentForResult pick = shadowOf(mask).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(5566, pick.requestCode);
        // Set before the result so the provider's row gives the new 40x80 file; the returned uri
        // only needs the media authority to reach the provider.
        Media.path = picture("other.png", 40, 80, Bitmap.CompressFormat.PNG).getPath();
        shadowOf(mask).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/internal/images/media/2")));
        assertEquals(40, shown(mask).getWidth());
        assertEquals(80, shown(mask).getHeight());

        // Kept before cancel so assertSame can check that cancel left the very same face object in
        // SceneState.
        Bitmap face = SceneState.wallpaperBitmap;
        mask.findViewById(R.id.cancel_mask).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mask).getResultCode());
        assertTrue(mask.isFinishing());
        assertSame(face, SceneState.wallpaperBitmap);
    }

    @Test
    public void aPickWithoutAFilePathOpensNoMaskAndKeepsThePicture() {
        MainActivity editor = editor();
        // Media.path is still null from reset, so the provider returns no row and the editor must
        // start nothing.
        editor.findViewById(R.id.gallery).performClick();
        IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        Intent noRow = new Intent().setData(Uri.parse("content://media/external/images/media/9"));
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, noRow);
        assertNull(shadowOf(editor).getNextStartedActivityForResult());

        Masking_Class mask = mask();
        Bitmap before = shown(mask);
        // mask() set the path while opening the mask, so it is cleared again to make the mask's
        // own pick find no row; the shown bitmap must then stay the same object.
        Media.path = null;
        mask.findViewById(R.id.mask_gallary).performClick();
        shadowOf(mask).receiveResult(shadowOf(mask).getNextStartedActivityForResult().intent, Activity.RESULT_OK, noRow);
        assertSame(before, shown(mask));
    }

    @Test
    public void refusedStorageKeepsChooserClosedAndSaysWhy() {
        // Denied before the editor is built, and the editor is reached through the home button.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        LaunchSettings home = Robolectric.buildActivity(LaunchSettings.class).setup().get();
        home.findViewById(R.id.start_editor).performClick();
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        tapPhotoItem(editor);
        PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        // Only write storage is asked, with request code 33, which the result calls below repeat.
        assertEquals(33, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        View chooser = editor.findViewById(R.id.dialog_linear);

        // An interrupted request answers with empty arrays.
        editor.onRequestPermissionsResult(33, new String[0], new int[0]);
        assertEquals(View.INVISIBLE, chooser.getVisibility());

        // A plain denial keeps the chooser hidden and explains why in an alert.
        editor.onRequestPermissionsResult(33, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.INVISIBLE, chooser.getVisibility());
        assertEquals("You need to allow Access to Storage for Store images",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Once the platform reports that a rationale should be shown, a denial gives the settings
        // toast instead of the alert.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        editor.onRequestPermissionsResult(33, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.INVISIBLE, chooser.getVisibility());
        assertEquals("Sorry.. images can not be stored, please allow storage permission in app settings",
                ShadowToast.getTextOfLatestToast());

        // With storage granted on the app and a granted result, the chooser finally becomes
        // visible.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        editor.onRequestPermissionsResult(33, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, chooser.getVisibility());
    }

    /** Starts the editor and taps the photo item of the part strip. */
    private static MainActivity editor() {
        MainActivity editor = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapPhotoItem(editor);
        return editor;
    }

    private static void tapPhotoItem(MainActivity editor) {
        RecyclerView strip = editor.findViewById(R.id.face_parts_main_lay);
        // A RecyclerView makes no item views until it is measured and laid out, so the strip gets
        // a fixed 1080x200 size before position 0, the photo item, is looked up.
        strip.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 1080, 200);
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    /** Picks the picture in the gallery the chooser opens; returns the intent started for the mask. */
    private static Intent pickInGallery(MainActivity editor, File picture) {
        assertEquals(View.VISIBLE, editor.findViewById(R.id.dialog_linear).getVisibility());
        editor.findViewById(R.id.gallery).performClick();
        IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        // Set before the result so the editor's query of the returned uri reads this file's path.
        Media.path = picture.getPath();
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        // Request code 1 was the gallery pick; 5 is the mask started from it.
        assertEquals(5, crop.requestCode);
        return crop.intent;
    }

    private static Masking_Class mask() {
        // Each call builds a new editor and rewrites gallery.png, so masks from different calls
        // share only that file.
        Intent intent = pickInGallery(editor(), picture("gallery.png", 200, 200, Bitmap.CompressFormat.PNG));
        Masking_Class mask = Robolectric.buildActivity(Masking_Class.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return mask;
    }

    /** A picture file under the external storage: top half red, bottom half blue. */
    private static File picture(String name, int w, int h, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas canvas = new Canvas(bitmap);
        // The clip leaves only rows from h / 2 down, so drawColor paints just the bottom half
        // blue; for h = 120 that is rows 60 to 119, and an odd h gives the extra row to the blue
        // half.
        canvas.clipRect(0, h / 2, w, h);
        canvas.drawColor(Color.BLUE);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Creates any folders inside name, such as the app folder for the camera file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 matters only for JPEG; PNG ignores it.
            bitmap.compress(format, 100, out);
        } catch (Exception e) {
            // Wrapped as an AssertionError so callers need no throws clause and a failed write
            // fails the test.
            throw new AssertionError(e);
        }
        return file;
    }

    private static Bitmap shown(Masking_Class mask) {
        return ((BitmapDrawable) ((ImageView) mask.findViewById(R.id.main_image)).getDrawable()).getBitmap();
    }

    private static float[] values(ImageView image) {
        // The nine entries are the 3x3 matrix in row order, read with the Matrix index constants.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    /** Two fingers land 100 px apart at (100,200) and (200,200), move to the given points, lift. */
    private static void twoFingers(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        // Shifting 1 into the pointer index bits makes this the second pointer going down, with
        // both pointers at their starting points.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
        touch(view, MotionEvent.ACTION_MOVE, x0, y0, x1, y1);
        // The second pointer lifts first, at its moved point; the final up carries only the first
        // pointer.
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, y0, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x0, y0);
    }

    private static void touch(View view, int action, float... xy) {
        // Values come as x, y pairs, so an odd trailing value is dropped; pointer ids run from 0
        // in the order given.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta state and device are zero and precision is 1; the event is recycled after
        // dispatch, so the view must not keep it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
