/*
 * Drives the editor screen under Robolectric. Each test reaches MainActivity through the home
 * screen's start button, then clicks views, presses back or feeds touch events, and checks
 * visibility, shared static state, highlight drawables and dialogs. The swipe test also runs the
 * renderer against a recording GL and reads its private rotation angle by reflection. SceneState,
 * MainActivity and FaceRenderer keep their state in statics, so every test first sets those back
 * to fixed values.
 */
package com.velradex.my.face3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.velradex.my.face3d.gl.GLStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.khronos.opengles.GL11;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Before
    public void resetStatics() {
        // Statics survive from one test to the next in the same JVM. Each is reset here: parts to
        // index 0, touch flags off, the scroll direction set to right, and all velocities and
        // swipe counts to zero.
        SceneState.init();
        MainActivity.isActive = false;
        MainActivity.touchActive = MainActivity.tapped = MainActivity.movingLeft = false;
        MainActivity.movingRight = true;
        MainActivity.rightScrollVelocity = MainActivity.leftScrollVelocity = 0;
        FaceRenderer.leftSwipeCount = FaceRenderer.rightSwipeCount = 0;
        // scrollVelocity is reached by reflection because the test cannot set it by name.
        ReflectionHelpers.setStaticField(FaceRenderer.class, "scrollVelocity", 0f);
    }

    static MainActivity startEditor() {
        // setup drives the home screen through create, start and resume. The editor is then built
        // from the intent its button actually started, so the launch path is exercised as well.
        LaunchSettings home = Robolectric.buildActivity(LaunchSettings.class).setup().get();
        home.findViewById(R.id.start_editor).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Lays the list out wide enough for all its rows, then returns row i. */
    static View row(MainActivity activity, int listId, int i) {
        RecyclerView list = activity.findViewById(listId);
        // RecyclerView only creates holders for rows it has laid out. Without this exact pass,
        // findViewHolderForAdapterPosition would return null for rows that were never placed.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(88, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 88);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static int backgroundRes(View view) {
        // Returns the drawable resource the view's background came from, which tells the selected
        // icon frame apart from a plain one.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void introOverlayShowsUntilDontShowAgainIsChecked() {
        // Default preferences start empty, so the intro shows. Checking the box and pressing OK
        // hides it and stores dialog as false, and the next editor instance reads that at start.
        MainActivity first = startEditor();
        View intro = first.findViewById(R.id.dailog);
        assertEquals(View.VISIBLE, intro.getVisibility());
        first.findViewById(R.id.check).performClick();
        first.findViewById(R.id.ok_close).performClick();
        assertEquals(View.INVISIBLE, intro.getVisibility());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(first).getBoolean("dialog", true));

        MainActivity next = startEditor();
        assertEquals(View.INVISIBLE, next.findViewById(R.id.dailog).getVisibility());
    }

    @Test
    public void stripOpensEachPartListAndBackReturns() {
        MainActivity activity = startEditor();
        RecyclerView strip = activity.findViewById(R.id.face_parts_main_lay);
        row(activity, R.id.face_parts_main_lay, 0);
        // There are nine rows. Row 0 leads to the photo choice, as FaceRendererTest shows, and is
        // left out of the loop. Rows 1 to 8 open the lists in the order of the array below.
        assertEquals(9, strip.getChildCount());
        int[] lists = {R.id.nose_lay, R.id.eyes_lay, R.id.male_hair_lay_view, R.id.lips_lay,
                R.id.cheeks_lay_view, R.id.chin_lay_view, R.id.ears_lay, R.id.backgrounds_main};
        for (int i = 1; i <= 8; i++) {
            row(activity, R.id.face_parts_main_lay, i).performClick();
            View list = activity.findViewById(lists[i - 1]);
            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(View.INVISIBLE, strip.getVisibility());
            // Back from an open list returns to the strip without closing the activity. Only back
            // from the strip itself finishes it.
            activity.onBackPressed();
            assertEquals(View.INVISIBLE, list.getVisibility());
            assertEquals(View.VISIBLE, strip.getVisibility());
        }
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void partIconTapHighlightsItAndHandsIndexToRenderer() {
        MainActivity activity = startEditor();
        // Tapping the fourth lips icon writes its position to SceneState and raises partsChanged
        // for the renderer. The tapped row gets rect_new1 and the others keep rect_new.
        row(activity, R.id.lips_lay, 3).performClick();
        assertEquals(3, SceneState.lipsIndex);
        assertTrue(SceneState.partsChanged);
        assertEquals(R.drawable.rect_new1, backgroundRes(row(activity, R.id.lips_lay, 3)));
        assertEquals(R.drawable.rect_new, backgroundRes(row(activity, R.id.lips_lay, 0)));
    }

    @Test
    public void saveBeforeAnyPhotoAsksForAPicture() {
        MainActivity activity = startEditor();
        // With no photo chosen yet, save shows a dialog instead of requesting a capture.
        activity.findViewById(R.id.capture_save).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please Select Your Picture", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dismiss take effect before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(SceneState.captureRequested);
    }

    @Test
    public void swipesTurnTheHeadBothWays() {
        MainActivity activity = startEditor();
        GLStandIn stand = new GLStandIn();
        GL11 gl = stand.gl();
        // The renderer gets the recording GL and a 64 by 96 surface, the same calls a GL thread
        // would make.
        activity.renderer.onSurfaceCreated(gl, null);
        activity.renderer.onSurfaceChanged(gl, 64, 96);
        // rotationAngle is private, so it is read by reflection before and after each swipe.
        float start = ReflectionHelpers.getField(activity.renderer, "rotationAngle");

        // The idle sway alone adds 0.1 a frame: 1.5 over 15 frames.
        float right = swipe(activity, gl, 100, 200, 15);
        assertTrue(MainActivity.touchActive);
        // The right drag must turn the head more than 5 past the start, while the sway accounts
        // for only 1.5 of that, so the drag itself added over 3.5.
        assertTrue(right > start + 5);
        // The sway adds 2.5 over 25 frames.
        float left = swipe(activity, gl, 200, 100, 25);
        // The left drag must end more than 5 below the right-swipe angle even though the sway adds
        // 2.5, so it turned the head back by more than 7.5.
        assertTrue(left < right - 5);
    }

    private static float swipe(MainActivity activity, GL11 gl, float fromX, float toX, int frames) {
        // Down, move and up arrive 20 ms apart at a fixed y of 300. Only x changes, so the gesture
        // is purely horizontal.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, toX, 300, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, toX, 300, 0));
        // The renderer applies the turn across frames, so the angle is read only after the given
        // number of draws.
        for (int i = 0; i < frames; i++) {
            activity.renderer.onDrawFrame(gl);
        }
        return ReflectionHelpers.getField(activity.renderer, "rotationAngle");
    }
}
