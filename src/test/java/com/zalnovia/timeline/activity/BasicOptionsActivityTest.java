/*
 * Checks the basic options screen: three rows each start a system settings page, and the
 * show-controller checkbox stays off with an icon and a dialog until a purchase is stored. After
 * BillingFixture records the purchase, a freshly opened screen shows no icon and the click turns
 * the setting on. open builds the screen and returns its fragment. clickAndGetStartedAction fires
 * a row and reports the action of the intent it started.
 */
package com.zalnovia.timeline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zalnovia.timeline.BillingFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BasicOptionsActivityTest {

    /**
     * Builds and sets up the activity, then drains the main looper so the fragment transaction
     * commits before the fragment in the content view is looked up; the cast throws if another
     * fragment type is there.
     */
    static PreferenceFragment open(Class<? extends android.app.Activity> screen) {
        android.app.Activity activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Calls the row's click listener directly instead of going through the list; the test throws
     * if the row has no listener or if the click started no activity.
     */
    private static String clickAndGetStartedAction(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        // Starts are read from the application shadow, and each call consumes one recorded intent,
        // so the three calls above each see only their own start.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction();
    }

    @Test
    public void settingsPagesOpenAndShowControllerStaysLockedUntilPaid() throws Exception {
        PreferenceFragment fragment = open(BasicOptionsActivity.class);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, clickAndGetStartedAction(fragment, "KeyCheckExcludeBatteryOptimization"));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", clickAndGetStartedAction(fragment, "KeyCheckNotificationAccessRights"));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", clickAndGetStartedAction(fragment, "KeyCheckAppPermissions"));

        CheckBoxPreference showController = (CheckBoxPreference) fragment.findPreference("KeyShowController");
        assertNotNull(showController.getIcon());
        // performClick goes through the preference's change handling; while unpaid the stored
        // value must stay false and a dialog is shown instead.
        showController.performClick(fragment.getPreferenceScreen());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getBoolean("KeyShowController", false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The screen is opened again so that it is built after the paid state is stored; the icon
        // and click result are then checked on this new instance.
        BillingFixture.setPaid(RuntimeEnvironment.getApplication());
        fragment = open(BasicOptionsActivity.class);
        showController = (CheckBoxPreference) fragment.findPreference("KeyShowController");
        assertNull(showController.getIcon());
        showController.performClick(fragment.getPreferenceScreen());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getBoolean("KeyShowController", false));
    }
}
