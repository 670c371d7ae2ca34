/*
 * Tests the launcher activity's gate in front of the main screen. grantChecks sets up battery
 * exemption, storage permission and notification-listener access before each test. launch confirms
 * the manifest's launcher is this activity, sets it up and runs 800 ms of simulated time. With all
 * checks met the main screen starts and the activity finishes. With notification access cleared a
 * status panel shows and the continue button refuses. With CAN_OPERATE false a progress dialog
 * waits until the flag turns true.
 */
package com.zalnovia.timeline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zalnovia.timeline.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * Set afresh before each test by grantChecks.
     */
    private Application app;

    @Before
    public void grantChecks() {
        app = RuntimeEnvironment.getApplication();
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The value names the listener component as package/class; the notification-access test
        // overwrites it with an empty string to make access missing.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.zalnovia.timeline.MainService");
    }

    private LaunchActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());
        // setup drives the activity to resumed; the 800 ms idle lets delayed checks and any start
        // they post run before the test reads them.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return controller.get();
    }

    @Test
    public void checksPassing_opensMainActivityAndFinishes() {
        LaunchActivity activity = launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationAccessMissing_showsPanelAndStays() {
        // Written before launch so the gate sees access missing from its first check.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        LaunchActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_permissions_scroll_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_icon).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The continue button is pressed while a check still fails; idling lets the snackbar join
        // the view tree so its text view can be found by id.
        activity.findViewById(R.id.go_to_main_screen_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbarText = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.settings_not_completed), snackbarText.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // the notification-access row opens its settings page
        ((View) activity.findViewById(R.id.notification_access_rights_status).getParent()).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void databaseReconfiguring_waitsUntilCanOperate() {
        // With CAN_OPERATE false the launch must show a ProgressDialog and start nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CAN_OPERATE", false).commit();
        LaunchActivity activity = launch();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CAN_OPERATE", true).commit();
        // After the flag turns true, another 800 ms of looper time is enough for the dialog to
        // close and the main screen to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
