/*
 * Checks drag-to-reorder on the platform list. The first drag moves row 0 onto the middle of row
 * 2. Dividers are then widened to 20 pixels and row 0 is dropped inside the gap above row 2.
 * Pausing the activity must store the final order under "platforms". The two drag helpers simulate
 * a press on a row's right edge, two moves and a release; SettingsActivityTest uses them as well.
 */
package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsGamesActivityTest {

    @Test
    public void draggingAPlatformByItsEdgeReordersAndSavesTheList() {
        ActivityController<SettingsGamesActivity> controller = Robolectric.buildActivity(SettingsGamesActivity.class).setup();
        // Runs pending main-looper work so the list has laid out its rows before getChildAt is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = controller.get().getListView();

        drag(list, list.getChildAt(0), list.getChildAt(2));
        // let go over the gap between two rows: the row goes to the upper one's place
        list.setDividerHeight(20);
        // Lets the list lay out again with the new divider height before row positions are read.
        shadowOf(Looper.getMainLooper()).idle();
        // getTop() - 10 lands in the middle of the 20-pixel divider that sits just above row 2.
        drag(list, list.getChildAt(0), list.getChildAt(2).getTop() - 10);
        controller.pause();

        String saved = controller.get().getSharedPreferences("GameCenterPreferencesFile", Context.MODE_PRIVATE)
                .getString("platforms", "");
        assertEquals("Wii,PS3,X360,DS,PS2,PSP,XBOX,GC,GBA,", saved);
    }

    /** Presses the row's right-hand edge (its drag handle), moves to the target row and lets go. */
    static void drag(ListView list, View from, View to) {
        drag(list, from, to.getTop() + to.getHeight() / 2f);
    }

    static void drag(ListView list, View from, float toY) {
        // Ten pixels inside the right edge, where the row's drag handle is pressed.
        float x = list.getWidth() - 10;
        // Vertical middle of the pressed row; for example, a row with top 0 and height 48 gives
        // 24.
        float fromY = from.getTop() + from.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // One halfway move before the final one; from y 24 to y 120 this step goes to 72.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, toY, 0));
        // Runs whatever the list posted to the main looper while handling the drop, so the new
        // order is in place when the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
