/*
 * Opens the main screen on seeded data and fires each navigation drawer item through its menu,
 * checking which activity each one starts. For the first item it also checks the selection-mode
 * extra. The purchase item starts no activity while billing is unavailable, so it is checked
 * through the Billing log tag instead.
 */
package com.zalnovia.timeline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.zalnovia.timeline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {

    @Test
    public void eachDrawerItemOpensItsScreen() {
        MainActivityTest.seed();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.nav_select_excluding_apps, R.id.nav_blacklist, R.id.nav_recording_options,
                R.id.nav_basic_options, R.id.nav_view_options};
        Class<?>[] screens = {SelectAppsActivity.class, BlacklistActivity.class, RecordingOptionsActivity.class,
                BasicOptionsActivity.class, ViewOptionsActivity.class};
        // The empty loop drains starts recorded during setup, so each getNextStartedActivity below
        // reads only the intent of the item just fired.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction returns true only when an item with that id exists and is
            // handled, so a missing id fails here.
            assertTrue(menu.performIdentifierAction(items[i], 0));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Only the first item, the exclusion picker, carries a mode extra.
            if (i == 0) {
                assertEquals("SelectAppsToExcludeFromRecording", started.getStringExtra("SELECTION_MODE"));
            }
        }

        // The purchase entry starts the purchase flow, which finds no product while billing is unavailable.
        ShadowLog.clear();
        assertTrue(menu.performIdentifierAction(R.id.nav_purchase, 0));
        assertEquals("Could not find SkuDetails to make purchase.", ShadowLog.getLogsForTag("Billing").get(0).msg);
    }
}
