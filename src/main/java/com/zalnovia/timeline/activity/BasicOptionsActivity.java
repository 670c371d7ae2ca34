/*
 * Hosts a preference screen of basic options. onCreate picks the day or night theme from the
 * current configuration, registers the activity as a listener on the default shared preferences,
 * and swaps a new BasicOptionsFragment into the content area. The fragment keeps a back reference
 * to this activity and uses it in onResume to check the unlock purchase through the application
 * object. Each resume rewires the click handlers of the permission-check entries and locks or
 * unlocks the controller option. A change of night mode relaunches the activity, and onDestroy
 * unregisters the listener and dismisses a showing dialog.
 */
package com.zalnovia.timeline.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;
import timeline.handlers.BasePreferenceActivity;
import app.sql.AppUtils;

public class BasicOptionsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * After applyTheme this holds only the night-mode bits: onCreate first stores the full uiMode,
     * but applyTheme overwrites it at once, so onConfigurationChanged compares like with like.
     */
    public int uiMode;
    public SharedPreferences pref;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Configuration config = getResources().getConfiguration();
        uiMode = config.uiMode;
        // The theme is set before the fragment is attached, so the preference views inflate with
        // the chosen style.
        applyTheme(config);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy, so the listener's lifetime matches the
        // activity's.
        pref.registerOnSharedPreferenceChangeListener(this);

        AppCompatDelegate delegate = getDelegate();
        ActionBar actionBar = delegate.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if(settingsFragment != null) {
            settingsFragment = null;
        }
        // A new fragment is built on every onCreate, including after a night-mode relaunch, and
        // replaces whatever occupies android.R.id.content.
        settingsFragment = new BasicOptionsFragment();
        // Set before the commit, because the fragment's onResume dereferences parentActivity to
        // reach the application.
        settingsFragment.parentActivity = this;
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }

    @Override
    public final void onDestroy() {
        pref.unregisterOnSharedPreferenceChangeListener(this);

        // dialog comes from BasePreferenceActivity; it is dismissed and cleared only while
        // showing, so a hidden dialog keeps its reference.
        if(dialog != null) {
            if(dialog.isShowing()){
                dialog.dismiss();
                dialog = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // setTheme only reaches views inflated afterwards, so a changed night mode relaunches the
        // activity instead of restyling it in place.
        if(uiMode != (config.uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
            applyTheme(config);
            Intent i = new Intent(this, getClass());
            startActivity(i);
            finish();
        }
    }

    // Stores the night mode bits and applies the matching day or night theme
    public final void applyTheme(Configuration config) {
        // Example: a uiMode of UI_MODE_NIGHT_YES combined with UI_MODE_TYPE_NORMAL masks to
        // UI_MODE_NIGHT_YES and selects NightTheme; UI_MODE_NIGHT_UNDEFINED matches neither case
        // and leaves the theme unchanged.
        uiMode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch(uiMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                setTheme(R.style.DayTheme);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                setTheme(R.style.NightTheme);
                break;
        }
    }
    
    /**
     * Inflates preference_basic_options and attaches its listeners in onResume rather than
     * onCreate, so the lock state is recomputed each time the screen returns to the foreground.
     */
    public static final class BasicOptionsFragment extends PreferenceFragment {

        public BasicOptionsActivity parentActivity;
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_basic_options);
        }

        @Override
        public final void onResume() {
            super.onResume();

            Preference excludeBatteryOptimizationCheckPref = findPreference("KeyCheckExcludeBatteryOptimization");
            Preference notificationAccessRightsCheckPref = findPreference("KeyCheckNotificationAccessRights");
            Preference appPermissionsCheckPref = findPreference("KeyCheckAppPermissions");
            // The battery-optimization entry is wired only on API 23 and up; on older versions it
            // is removed from its category instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                excludeBatteryOptimizationCheckPref.setOnPreferenceClickListener(new BatteryOptimizationClickListener(this));
            }else{
                final PreferenceCategory pCategory = (PreferenceCategory) findPreference("KeyCategoryOfBasicOptions");
                pCategory.removePreference(excludeBatteryOptimizationCheckPref);
            }
            notificationAccessRightsCheckPref.setOnPreferenceClickListener(new NotificationListenerClickListener(this));
            appPermissionsCheckPref.setOnPreferenceClickListener(new OpenAppDetailsClickListener(this));

            CheckBoxPreference showControllerPref = (CheckBoxPreference) findPreference("KeyShowController");
            // Without the unlock purchase the checkbox is forced off and shows a lock icon; with
            // it the icon is cleared. The change listener is handed the preference itself.
            if(AppUtils.hasUnlockPurchase((TimelineApplication) parentActivity.getApplication())) {
                showControllerPref.setIcon(null);
            }else{
                showControllerPref.setChecked(false);
                showControllerPref.setIcon(R.drawable.ic_locked);
            }
            showControllerPref.setOnPreferenceChangeListener(new UnlockRequiredChangeListener(this, showControllerPref));
        }

        @Override
        public final void onStart() {
            super.onStart();
        }

        @Override
        public final void onPause() {
            super.onPause();
        }

        @Override
        public final void onDestroy() {
            // getActivity() can return null once the fragment is detached, hence the check before
            // dismissing the activity's tracked dialog.
            final BasePreferenceActivity activity = (BasePreferenceActivity) getActivity();
            if(activity != null) {
                activity.dismissDialog();
            }
            super.onDestroy();
        }


    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home arrow closes the screen rather than navigating to a parent.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    public BasicOptionsFragment settingsFragment;
}
