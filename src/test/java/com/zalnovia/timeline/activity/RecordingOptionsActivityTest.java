/*
 * Robolectric tests for the recording settings screen, a PreferenceFragment placed in
 * android.R.id.content. The click helper calls a preference's click listener directly, idles the
 * looper, and takes the next activity that the screen started, so each navigation check reads
 * exactly one intent. The long test covers the paid backup options: auto backup is refused until
 * BillingFixture marks the app as paid and the screen resumes, and a manual backup is then tracked
 * by backupRunning and progressDialog until a BACKUP_FINISHED local broadcast arrives. The other
 * tests cover rotation and a denied storage permission.
 */
package com.zalnovia.timeline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnovia.timeline.BackupService;
import com.zalnovia.timeline.BillingFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordingOptionsActivityTest {

    private static Intent click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Calling the listener directly does not need laid-out preference rows. Any work it posts
        // runs during the idle that follows.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through the
        // started activities in order.
        return shadowOf(fragment.getActivity()).getNextStartedActivity();
    }

    @Test
    public void screensOpenAndBackupStaysLockedUntilPaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ActivityController<RecordingOptionsActivity> controller = Robolectric.buildActivity(RecordingOptionsActivity.class).setup();
        // The settings fragment is looked up by the content container it was placed in.
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);

        Intent selectApps = click(fragment, "KeyExcludeApps");
        assertEquals(SelectAppsActivity.class.getName(), selectApps.getComponent().getClassName());
        // SELECTION_MODE tells the shared app picker which list to edit, here apps to exclude from
        // recording.
        assertEquals("SelectAppsToExcludeFromRecording", selectApps.getStringExtra("SELECTION_MODE"));
        assertEquals(BlacklistActivity.class.getName(), click(fragment, "KeyBlackList").getComponent().getClassName());

        // Saving pictures asks for storage.
        Preference pictures = fragment.findPreference("KeySaveNotificationPicture");
        pictures.getOnPreferenceClickListener().onPreferenceClick(pictures);
        // With storage not granted, the click launches the system permission request, which shows
        // up as an activity with the REQUEST_PERMISSIONS action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(fragment.getActivity()).getNextStartedActivity().getAction());

        CheckBoxPreference autoBackup = (CheckBoxPreference) fragment.findPreference("KeyUseAutoBackup");
        // While the app is unpaid, the checkbox toggle is rejected: the stored value stays false
        // and the unlock-required dialog appears.
        autoBackup.performClick(fragment.getPreferenceScreen());
        assertFalse(prefs.getBoolean("KeyUseAutoBackup", false));
        assertEquals(app.getString(com.zalnovia.timeline.R.string.unlock_key_required),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        // The options that depend on backup stay disabled while the app is locked.
        assertFalse(fragment.findPreference("KeyBackupNow").isEnabled());
        assertFalse(fragment.findPreference("KeyDeleteAfterBackup").isEnabled());

        // Bought while the screen was away: the options unlock on the next resume.
        BillingFixture.setPaid(app);
        // The paid state is read again on resume, so pause and resume are needed before the same
        // click succeeds.
        controller.pause().resume();
        autoBackup.performClick(fragment.getPreferenceScreen());
        assertTrue(prefs.getBoolean("KeyUseAutoBackup", false));
        assertTrue(fragment.findPreference("KeyDeleteAfterBackup").isEnabled());

        // This drains an activity intent that is still queued, so later reads start from an empty
        // queue.
        shadowOf(fragment.getActivity()).getNextStartedActivity();
        Preference backupNow = fragment.findPreference("KeyBackupNow");
        backupNow.getOnPreferenceClickListener().onPreferenceClick(backupNow);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecordingOptionsActivity activity = (RecordingOptionsActivity) fragment.getActivity();
        // The service intent is read from the application's shadow rather than the activity's.
        assertEquals(BackupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // While the service runs, the screen marks the backup as running and shows a progress
        // dialog.
        assertTrue(activity.backupRunning && activity.progressDialog.isShowing());

        // The finish signal is sent through LocalBroadcastManager, and the idle delivers it to the
        // screen's receiver.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BACKUP_FINISHED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.backupRunning);
        // On completion the dialog reference is cleared to null, not only dismissed.
        assertNull(activity.progressDialog);
    }

    @Test
    public void rotationKeepsTheScreen() {
        RecordingOptionsActivity activity = Robolectric.buildActivity(RecordingOptionsActivity.class).setup().get();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(config);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedStorageIsNotAskedAgainOnResume() {
        // With picture saving already on, setting up the screen asks for storage straight away.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("KeySaveNotificationPicture", true).commit();
        ActivityController<RecordingOptionsActivity> controller = Robolectric.buildActivity(RecordingOptionsActivity.class).setup();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(controller.get()).getNextStartedActivity().getAction());
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        // A denied result is fed back to the fragment as if the system prompt had returned.
        fragment.onRequestPermissionsResult(11111, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_DENIED});
        // Closing the prompt resumes the screen.
        controller.pause().resume();
        // A null result means the resume did not start a second permission request.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
