/*
 * Tests the share screen opened with the intent a face capture produces: saving, sharing to an
 * app, setting the live wallpaper and going home. capture writes two small solid-colour PNGs under
 * the hidden .temp folder and wraps their paths and part indexes in a ShareData extra, so tests
 * can compare saved files byte for byte and read the same indexes back from preferences. resetApp
 * is shared with the home and creations tests and must run before each test, because saved files,
 * the creations database, preferences and several static fields otherwise carry over from one test
 * to the next.
 */
package com.velradex.my.face3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.velradex.my.face3d.data.AppComponent;
import com.velradex.my.face3d.data.ShareData;
import com.velradex.my.face3d.serializer.CreationSerializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File folder;

    @Before
    public void setUp() {
        // The same folder resetApp clears; the save and share checks build their expected paths
        // from it.
        folder = new File(Environment.getExternalStorageDirectory(), "My Face In 3D");
        resetApp(context);
    }

    /** No saved files, creations, preferences or state left by an earlier test. */
    static void resetApp(Context context) {
        deleteTree(new File(Environment.getExternalStorageDirectory(), "My Face In 3D"));
        context.deleteDatabase("creations.db");
        // commit instead of apply, so the clearing is written before the test reads preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        // Static fields keep their values when activities are rebuilt, so each one the screens
        // share is set back to its empty value here.
        LaunchSettings.interstitialAd = null;
        CreationDisplayActivity.creations = new ArrayList<>();
        CreationDisplayActivity.selectedPosition = 0;
        ShareActivity.deleted = false;
        MainActivity.touchActive = false;
        SceneState.wallpaperBitmap = null;
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for a plain file or a missing path, so such a path goes straight to
        // delete; children go first because only an empty directory can be deleted, and a failed
        // delete is ignored.
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    static void writePicture(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        // One colour on an 8x8 bitmap is enough to tell the face file from the wall file.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** What FaceRenderer's capture thread writes and starts. */
    static Intent capture(Context context, int faceColor, int wallColor) throws Exception {
        File temp = new File(Environment.getExternalStorageDirectory(), "My Face In 3D/.temp");
        writePicture(new File(temp, "temp.png"), faceColor);
        writePicture(new File(temp, "wall_temp.png"), wallColor);
        Intent intent = new Intent(context, ShareActivity.class);
        // false marks a fresh capture, not a saved creation, so the screen offers save.
        intent.putExtra("isCreation", false);
        ShareData data = new ShareData();
        data.setWallPath(new File(temp, "wall_temp.png").getAbsolutePath());
        data.setGallery(true);
        // These indexes come back in the wallpaper test as the cheek 1, chin 2, ear 3, eye 4, hair
        // 5, lips 6, nose 0 and background 2 preferences.
        data.setCheekIndex(1);
        data.setChinIndex(2);
        data.setEarIndex(3);
        data.setEyeIndex(4);
        data.setHairIndex(5);
        data.setLipsIndex(6);
        data.setNoseIndex(0);
        data.setBackgroundIndex(2);
        data.setImagePath(new File(temp, "temp.png").getAbsolutePath());
        intent.putExtra("obj", data);
        return intent;
    }

    static String shownFile(ShareActivity activity) {
        ImageView preview = activity.findViewById(R.id.gif);
        // Robolectric's shadow bitmap records the file a bitmap was decoded from, so the previewed
        // file is known without comparing pixels.
        return shadowOf(((BitmapDrawable) preview.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    private ShareActivity open() throws Exception {
        return Robolectric.buildActivity(ShareActivity.class, capture(context, Color.RED, Color.BLUE))
                .setup().get();
    }

    @Test
    public void saveCopiesFaceAndWallAndStoresRecordOnce() throws Exception {
        ShareActivity activity = open();
        assertEquals(new File(folder, ".temp/temp.png").getAbsolutePath(), shownFile(activity));

        activity.findViewById(R.id.sh_save).performClick();

        // Only face-<digits>.png names count, so temporary files and folders are skipped; the wall
        // copy takes the same number, for example face-7.png pairs with .wall/wall-7.png.
        String[] faces = folder.list((d, n) -> n.matches("face-\\d+\\.png"));
        assertEquals(1, faces.length);
        File face = new File(folder, faces[0]);
        File wall = new File(folder, ".wall/" + faces[0].replace("face-", "wall-"));
        // Both copies must match the temporary pictures byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(folder, ".temp/temp.png").toPath()),
                Files.readAllBytes(face.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(folder, ".temp/wall_temp.png").toPath()),
                Files.readAllBytes(wall.toPath()));
        List<String> records = new AppComponent(context).getCreations();
        assertEquals(1, records.size());
        ShareData stored = new CreationSerializer().deserialize(records.get(0));
        assertEquals(face.getAbsolutePath(), stored.getImagePath());
        assertEquals(wall.getAbsolutePath(), stored.getWallPath());
        assertEquals("Image saved successfully", ShadowToast.getTextOfLatestToast());
        // After saving, the button is dimmed to 0.5 and made unclickable.
        assertEquals(0.5f, activity.findViewById(R.id.sh_save).getAlpha(), 0f);
        assertFalse(activity.findViewById(R.id.sh_save).isClickable());

        // performClick calls the listener even on an unclickable view, so this reaches the
        // handler, which must refuse a second save and leave one face file.
        activity.findViewById(R.id.sh_save).performClick();
        assertEquals("Already Image saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, folder.list((d, n) -> n.startsWith("face-")).length);
    }

    @Test
    public void shareGridListsKnownImageAppsAndSendsTheImage() throws Exception {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Send");
        for (ComponentName app : new ComponentName[]{whatsapp, other}) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("image/*");
            pm.addActivityIfNotPresent(app);
            pm.addIntentFilterForActivity(app, filter);
        }
        ShareActivity activity = open();
        MyGridView grid = activity.findViewById(R.id.share_grid);
        // Only the first of the two registered packages is listed, so the grid shows a known
        // package and leaves out other apps that also resolve.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("com.whatsapp", ((ItemInfo) grid.getAdapter().getItem(0)).getPackageName());

        grid.performItemClick(null, 0, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(whatsapp, sent.getComponent());
        // The sent stream is a file uri of the capture's temporary face picture.
        assertEquals(Uri.fromFile(new File(folder, ".temp/temp.png")),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // With that file gone, picking the same app shows a toast instead of sending.
        new File(folder, ".temp/temp.png").delete();
        grid.performItemClick(null, 0, 0);
        assertEquals("File not exists", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setWallpaperStoresTheFaceAndOpensTheLiveWallpaperPreview() throws Exception {
        ShareActivity activity = open();
        activity.findViewById(R.id.sh_setwall).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // background through nose hold the indexes capture put in ShareData; the default of -1
        // shows that each one was written.
        assertEquals(2, prefs.getInt("background", -1));
        assertEquals(1, prefs.getInt("cheek", -1));
        assertEquals(2, prefs.getInt("chin", -1));
        assertEquals(3, prefs.getInt("ear", -1));
        assertEquals(4, prefs.getInt("eye", -1));
        assertEquals(5, prefs.getInt("hair", -1));
        assertEquals(6, prefs.getInt("lips", -1));
        assertEquals(0, prefs.getInt("nose", -1));
        // Touch and local read false against a default of true, and gallery true against a default
        // of false, so each was written.
        assertFalse(prefs.getBoolean("Touch", true));
        assertFalse(prefs.getBoolean("local", true));
        assertTrue(prefs.getBoolean("gallery", false));
        assertTrue(new File(prefs.getString("path", "")).isFile());

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        // The picker is pointed at this package's wallpaper service by its class name.
        assertEquals(new ComponentName(context.getPackageName(), "com.velradex.my.face3d.GLWallpaperService"),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // A face with no wall picture of its own takes the fitted face picture.
        Intent noWall = capture(context, Color.RED, Color.BLUE);
        ((ShareData) noWall.getSerializableExtra("obj")).setWallPath(null);
        // Set before the activity is built and the button clicked, so a fitted face bitmap exists
        // to be written as .wall/wallpaper.png.
        SceneState.wallpaperBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        activity = Robolectric.buildActivity(ShareActivity.class, noWall).setup().get();
        activity.findViewById(R.id.sh_setwall).performClick();
        assertEquals(new File(folder, ".wall/wallpaper.png").getAbsolutePath(), prefs.getString("path", null));
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void homeGoesBackToTheHomeScreen() throws Exception {
        ShareActivity activity = open();
        activity.findViewById(R.id.home).performClick();

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchSettings.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP returns to a home screen already in the task instead of stacking a new one,
        // and the share screen finishes.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
