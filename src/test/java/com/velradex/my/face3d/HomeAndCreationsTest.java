/*
 * Drives the home screen and the saved-creations screen end to end under Robolectric, building
 * each activity from the intent the screen before it started. Faces are saved through the share
 * screen by saveFace, so the creations grid reads the same records and files a real save writes.
 * openCreations reaches the grid through the home button. Each test starts from resetApp, which
 * empties the storage folder, the creations database, the preferences and the static fields the
 * screens share, so a count such as two saved faces holds whatever order the tests run in.
 */
package com.velradex.my.face3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import com.velradex.my.face3d.data.AppComponent;
import com.velradex.my.face3d.serializer.CreationSerializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeAndCreationsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so records and files saved by one test never show up in another
        // test's grid count.
        ShareActivityTest.resetApp(context);
    }

    /** A capture handed to the share screen, saved there; returns the saved face's path. */
    private String saveFace(int color) throws Exception {
        // The capture intent writes a face picture of the given colour and a blue wall picture, so
        // two calls in one test with red and green give two separate saved faces.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                ShareActivityTest.capture(context, color, Color.BLUE)).setup().get();
        share.findViewById(R.id.sh_save).performClick();
        // Read after the click, so it is the path the creation record holds, the same one the
        // creations screen later reports for this face.
        return share.imagePath;
    }

    private CreationDisplayActivity openCreations() {
        LaunchSettings home = Robolectric.buildActivity(LaunchSettings.class).setup().get();
        home.findViewById(R.id.my_creations).performClick();
        // Building from the intent home actually started means the creations screen gets exactly
        // the extras home sends, not a hand-made intent.
        return Robolectric.buildActivity(CreationDisplayActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void launcherOpensHomeWhichAsksPermissionsOnceAndLeadsToEditorAndCreations() {
        // setPackage limits the query to this app, so get(0) is its own launcher entry; the class
        // name is then set so the built activity receives a fully resolved launcher intent.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        assertEquals(LaunchSettings.class.getName(), info.activityInfo.name);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);

        LaunchSettings first = Robolectric.buildActivity(LaunchSettings.class, launcher).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        // 34 is the request code home is expected to use; the three permissions are compared as
        // one list, so their order matters too.
        assertEquals(34, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(asked.requestedPermissions));
        // The default here is true, so false can only come from home having written the flag on
        // its first launch.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first_time", true));

        shadowOf(context).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fresh activity has its own shadow, so a null last request means this second launch
        // asked for nothing once all three permissions were granted.
        LaunchSettings again = Robolectric.buildActivity(LaunchSettings.class, launcher).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());

        again.findViewById(R.id.start_editor).performClick();
        // getNextStartedActivity takes the intent off the queue, so the read after the next click
        // sees only what the creations button started.
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        again.findViewById(R.id.my_creations).performClick();
        assertEquals(CreationDisplayActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void creationsShowSavedFacesStepForwardAndDelete() throws Exception {
        String first = saveFace(Color.RED);
        String second = saveFace(Color.GREEN);
        CreationDisplayActivity creations = openCreations();
        GridView grid = creations.findViewById(R.id.creations_grid);
        assertEquals(2, grid.getAdapter().getCount());
        // Rows shown again and again, as in scrolling, leave no file open.
        grid.getAdapter().getView(0, null, grid);
        // Counted after one warm-up getView, so anything opened once on first use is already in
        // the baseline; twenty more views alternating positions 0 and 1 must not raise the number
        // of this process's open descriptors.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) grid.getAdapter().getView(i % 2, null, grid);
        assertTrue(new File("/proc/self/fd").list().length <= openFiles);

        // Position 0 is the first saved face; it is started for a result so a deletion can be
        // reported back to this screen.
        grid.performItemClick(null, 0, 0);
        Intent opened = shadowOf(creations).getNextStartedActivityForResult().intent;
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, opened).setup().get();
        // Opened from creations, the share screen offers delete instead of save, and back is
        // dimmed to 0.5 because nothing comes before the first item.
        assertEquals(View.VISIBLE, share.findViewById(R.id.sh_delete).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.sh_save).getVisibility());
        assertEquals(0.5f, share.findViewById(R.id.backword).getAlpha(), 0f);
        share.findViewById(R.id.backword).performClick();
        // Back on the first item stays on the first file instead of moving.
        assertEquals(first, ShareActivityTest.shownFile(share));

        share.findViewById(R.id.forward).performClick();
        assertEquals(second, share.imagePath);
        assertEquals(second, ShareActivityTest.shownFile(share));

        // Deleting goes through the confirmation dialog's yes; afterwards the file and its record
        // are gone, leaving one record that points at the first face.
        share.findViewById(R.id.sh_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.yes).performClick();
        assertFalse(new File(second).exists());
        List<String> records = new AppComponent(context).getCreations();
        assertEquals(1, records.size());
        assertEquals(first, new CreationSerializer().deserialize(records.get(0)).getImagePath());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        Intent result = shadowOf(share).getResultIntent();
        // The result carries the deleted path, and feeding that result back to the creations
        // screen drops the grid to one entry.
        assertEquals(second, result.getStringExtra("deleted_path"));

        shadowOf(creations).receiveResult(opened, Activity.RESULT_OK, result);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void creationsAreEmptyWhenNothingWasSaved() {
        GridView grid = openCreations().findViewById(R.id.creations_grid);
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void backFromTheSecondCreationShowsTheFirst() throws Exception {
        String first = saveFace(Color.RED);
        String second = saveFace(Color.GREEN);
        CreationDisplayActivity creations = openCreations();
        ((GridView) creations.findViewById(R.id.creations_grid)).performItemClick(null, 1, 0);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                shadowOf(creations).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(second, ShareActivityTest.shownFile(share));
        assertEquals(0.5f, share.findViewById(R.id.forward).getAlpha(), 0f);

        share.findViewById(R.id.backword).performClick();
        assertEquals(first, share.imagePath);
        assertEquals(first, ShareActivityTest.shownFile(share));
        assertFalse(share.findViewById(R.id.backword).isClickable());
        assertEquals(1f, share.findViewById(R.id.forward).getAlpha(), 0f);
        assertTrue(share.findViewById(R.id.forward).isClickable());
    }
}
