/*
 * Opens ViewOptionsActivity's PreferenceFragment through BasicOptionsActivityTest.open and checks
 * that each setting, driven through its listener or a click, writes the SharedPreferences key that
 * its reader uses, which often differs from the preference's own key. enterNumber and choose both
 * work on the fragment field, so a test must assign it before calling them. The usage-statistics
 * tests set this app's usage-stats app-op mode before opening and compare the screen with
 * AppUtils.hasUsageStatsPermission, once for an allowed mode and once for an ignored one.
 */
package com.zalnovia.timeline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zalnovia.timeline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.sql.AppUtils;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewOptionsActivityTest {

    /**
     * Assigned by each test before the helpers below use it.
     */
    private PreferenceFragment fragment;

    /**
     * Fires the click listener, which opens a dialog with a number field; the helper fills it,
     * presses OK and idles the main looper so the value is stored before the caller reads it,
     * "500" becoming the int 500.
     */
    private void enterNumber(String key, String number) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_value)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the change listener directly with the raw value, as a list or checkbox would pass it,
     * and asserts true, meaning the change is accepted; key is a string resource id.
     */
    private void choose(int key, Object value) {
        Preference preference = fragment.findPreference(fragment.getString(key));
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
    }

    @Test
    public void eachSettingWritesTheKeyItsReaderReads() {
        fragment = BasicOptionsActivityTest.open(ViewOptionsActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        Application app = RuntimeEnvironment.getApplication();

        // Preference keys end in Pref while the stored keys don't, and the live limit is stored
        // under a key from a string resource.
        enterNumber("KeyMaxDataCountForWarningPref", "500");
        assertEquals(500, prefs.getInt("KeyMaxDataCountForWarning", 0));
        enterNumber("KeyNumberOfCharactersOfFavoriteTabPref", "7");
        assertEquals(7, prefs.getInt("KeyNumberOfCharactersOfFavoriteTab", 0));
        enterNumber("KeyLimitationOfLiveNotification", "20");
        assertEquals(20, prefs.getInt(app.getString(R.string.KeySavingLiveNotificationLimitation), 0));

        CheckBoxPreference showLiveTab = (CheckBoxPreference) fragment.findPreference("KeyShowLiveTab");
        // One click unchecks the live-tab box, which also disables the live limit field.
        showLiveTab.performClick(fragment.getPreferenceScreen());
        assertFalse(prefs.getBoolean("KeyShowLiveTab", true));
        assertFalse(fragment.findPreference("KeyLimitationOfLiveNotification").isEnabled());

        // A null preference is passed; the listener opens ChangeTabOrderActivity all the same.
        fragment.findPreference("KeyChangeTabOrder").getOnPreferenceClickListener().onPreferenceClick(null);
        assertEquals(ChangeTabOrderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The popup needs the overlay permission: its dialog opens the system page.
        CheckBoxPreference popup = (CheckBoxPreference) fragment.findPreference(app.getString(R.string.KeyShowOverlayPopup));
        popup.performClick(fragment.getPreferenceScreen());
        // The box is stored as checked at once, before the permission dialog is answered.
        assertTrue(prefs.getBoolean(app.getString(R.string.KeyShowOverlayPopup), false));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        // List values arrive as strings and are stored as ints under separately named keys, "30"
        // becoming 30.
        choose(R.string.KeyReminderDisplayTimePreference, "30");
        assertEquals(30, prefs.getInt(app.getString(R.string.KeyReminderDisplayTimeInSeconds), 0));
        choose(R.string.KeyReminderAutoRepeatPeriodPreference, "10");
        assertEquals(10, prefs.getInt(app.getString(R.string.KeyReminderAutoRepeatPeriodInMinutes), 0));
        // The colour is picked from the palette's dialog.
        fragment.findPreference(app.getString(R.string.KeyReminderBackgroundColorPreference)).performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup palette = ShadowDialog.getLatestDialog().findViewById(com.thebluealliance.spectrum.R.id.palette);
        // Gives the palette a width of 480 px and unbounded height before its items are collected.
        palette.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        List<View> colours = new ArrayList<>();
        // Collects only clickable items, row by row, so index 4 is the fifth colour of the
        // palette.
        for (int row = 0; row < palette.getChildCount(); row++) {
            ViewGroup items = (ViewGroup) palette.getChildAt(row);
            for (int i = 0; i < items.getChildCount(); i++) {
                if (items.getChildAt(i).isClickable()) {
                    colours.add(items.getChildAt(i));
                }
            }
        }
        colours.get(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xff2196f3, prefs.getInt(app.getString(R.string.KeyReminderBackgroundColor), 0));
        CheckBoxPreference remember = (CheckBoxPreference) fragment.findPreference(app.getString(R.string.KeyRememberLastPosition));
        // Enabled first, because a disabled preference ignores performClick; the box then flips to
        // false.
        remember.setEnabled(true);
        remember.performClick(fragment.getPreferenceScreen());
        assertFalse(prefs.getBoolean(app.getString(R.string.KeyRememberLastPosition), true));
    }

    /**
     * Sets the usage-stats mode for this app's uid before opening, so the screen opens under that
     * mode.
     */
    private static PreferenceFragment openWithUsageAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
        return BasicOptionsActivityTest.open(ViewOptionsActivity.class);
    }

    @Test
    public void statisticsBoxShowsTheStoredValueOnlyWithUsageAccess() {
        for (int mode : new int[]{AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_IGNORED}) {
            // Stored as true each round, so an unchecked box can only come from missing usage
            // access.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("KeyUseStatistics", true).commit();
            fragment = openWithUsageAccess(mode);
            CheckBoxPreference statistics = (CheckBoxPreference) fragment.findPreference("KeyUseStatistics");
            assertEquals(AppUtils.hasUsageStatsPermission(fragment.getActivity()), statistics.isChecked());
        }
    }

    @Test
    public void turningStatisticsOnAsksForUsageAccessOnlyWhenMissing() {
        for (int mode : new int[]{AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_IGNORED}) {
            fragment = openWithUsageAccess(mode);
            // Cleared so a dialog from the previous round doesn't count.
            ShadowDialog.reset();
            choose(R.string.KeyUseStatistics, true);
            // A dialog must appear exactly when usage access is missing: none for the allowed
            // mode, one for the ignored mode.
            assertEquals(!AppUtils.hasUsageStatsPermission(fragment.getActivity()), ShadowDialog.getLatestDialog() != null);
        }
    }
}
