/*
 * Exercises the tab order screen: a favourite list is stored, the screen is opened, and rows are
 * dragged by their handles with synthetic touch events. Saving writes the new order to the
 * favourite packages and finishes with RESULT_OK. Cancelling keeps the stored order and finishes
 * with RESULT_CANCELED, and a configuration change must not finish the screen. The last test runs
 * the whole path: a long press on a main-screen tab, its confirming dialog, the activity started
 * for result, and the result handed back so the main tabs follow the new order.
 */
package com.zalnovia.timeline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.ui.DraggableLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import app.sql.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ChangeTabOrderActivityTest {

    /**
     * Sends one single-pointer event at x 10 and the given y, with down time and event time both
     * now, straight to the handle; the event is recycled afterwards because obtain takes it from a
     * shared pool.
     */
    private static void touch(View handle, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        handle.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The order is stored before the activity is built so the screen reads it on create; idling
     * lets posted layout work run so the rows get heights.
     */
    private static ChangeTabOrderActivity open(ArrayList<String> order) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        AppUtils.saveFavoritePackages(prefs, order);
        ChangeTabOrderActivity activity = Robolectric.buildActivity(ChangeTabOrderActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void draggingTheFirstRowDownAndSavingReordersFavoritePackages() {
        ChangeTabOrderActivity activity = open(new ArrayList<>(Arrays.asList("a.one", "b.two", "c.three")));
        DraggableLinearLayout rows = activity.findViewById(R.id.tab_list_container);
        assertEquals(3, rows.getChildCount());
        View first = rows.getChildAt(0);
        // The row height sets the drag distance, so a zero height would make every move zero long;
        // hence the positive check.
        int height = first.getHeight();
        assertTrue(height > 0);

        View handle = first.findViewById(R.id.drag_handle);
        touch(handle, MotionEvent.ACTION_DOWN, 100);
        // The pointer moves 1.25 row heights below the down point; with 100-pixel rows it goes
        // from y 100 to 225, and the asserts expect exactly one swap, leaving the row at index 1.
        touch(handle, MotionEvent.ACTION_MOVE, 100 + height * 1.25f);
        touch(handle, MotionEvent.ACTION_UP, 100 + height * 1.25f);
        assertEquals(first, rows.getChildAt(1));
        // tabOrder follows the drag at once; only the save button writes it to preferences.
        assertEquals(Arrays.asList("b.two", "a.one", "c.three"), activity.tabOrder);

        activity.findViewById(R.id.save_button).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(Arrays.asList("b.two", "a.one", "c.three"), AppUtils.loadFavoritePackages(prefs));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void rotationKeepsTheScreen() {
        ChangeTabOrderActivity activity = open(new ArrayList<>(Arrays.asList("a.one", "b.two")));
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The change is delivered straight to the activity, as happens when it handles
        // configuration changes itself instead of being recreated.
        activity.onConfigurationChanged(config);
        // Unsaved reordering would be lost with a relaunch.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelLeavesTheStoredOrder() {
        ChangeTabOrderActivity activity = open(new ArrayList<>(Arrays.asList("a.one", "b.two")));
        DraggableLinearLayout rows = activity.findViewById(R.id.tab_list_container);
        View handle = rows.getChildAt(1).findViewById(R.id.drag_handle);
        touch(handle, MotionEvent.ACTION_DOWN, 200);
        // Dragging the second row up 1.25 heights from y 200 swaps it with the first; no ACTION_UP
        // is sent, yet the in-memory order has already changed.
        touch(handle, MotionEvent.ACTION_MOVE, 200 - rows.getChildAt(1).getHeight() * 1.25f);
        assertEquals(Arrays.asList("b.two", "a.one"), activity.tabOrder);

        activity.findViewById(R.id.cancel_button).performClick();
        // The stored list is still the one first saved, though tabOrder in memory was changed.
        assertEquals(Arrays.asList("a.one", "b.two"), AppUtils.loadFavoritePackages(PreferenceManager.getDefaultSharedPreferences(activity)));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOnAFavouriteTabReordersTheMainScreensTabsOnSave() {
        // seed favours only Chat; the next line makes both Chat and Mail favourites, Chat first,
        // so they sit at tabs 2 and 3 after Live and All.
        MainActivityTest.seed();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        AppUtils.saveFavoritePackages(prefs, new ArrayList<>(Arrays.asList("com.example.chat", "com.example.mail")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals("Chat", tabs.getTabAt(2).getText().toString());

        // A long press on a favourite tab shows a dialog whose positive button starts the order
        // screen for result.
        tabs.getTabAt(2).view.performLongClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The recorded request intent is reused to build the order screen, as the system would
        // deliver it.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ChangeTabOrderActivity order = Robolectric.buildActivity(ChangeTabOrderActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DraggableLinearLayout rows = order.findViewById(R.id.tab_list_container);
        View handle = rows.getChildAt(0).findViewById(R.id.drag_handle);
        touch(handle, MotionEvent.ACTION_DOWN, 100);
        touch(handle, MotionEvent.ACTION_MOVE, 100 + rows.getChildAt(0).getHeight() * 1.25f);
        order.findViewById(R.id.save_button).performClick();

        // receiveResult feeds the order screen's result code and intent back to the main activity,
        // which must then show Mail before Chat.
        shadowOf(main).receiveResult(request, shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mail", tabs.getTabAt(2).getText().toString());
        assertEquals("Chat", tabs.getTabAt(3).getText().toString());
    }
}
