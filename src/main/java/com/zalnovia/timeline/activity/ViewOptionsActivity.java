/*
 * Hosts the display-options preference screen. The activity applies the day or night theme, places
 * OptionsFragment in its content view and restarts itself when the night mode changes. Each time
 * the fragment resumes, it reads stored values from the default shared preferences into summaries,
 * checked states and enabled states, then attaches click and change listeners. Dialogs from the
 * fragment are handed to the activity through setDialog, so the two onDestroy methods can close
 * them. A result for request code 10013 on Android 8.0 (API 26) asks whether to leave the screen.
 */
package com.zalnovia.timeline.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;

import app.sql.AppUtils;
import timeline.handlers.BasePreferenceActivity;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.ui.MultiLineCheckBoxPreference;
import com.thebluealliance.spectrum.SpectrumPreference;

import java.util.Locale;

public class ViewOptionsActivity extends BasePreferenceActivity implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Preference page built from R.xml.preference_view_options; the public no-argument constructor
     * lets the system recreate it.
     */
    public static final class OptionsFragment extends android.preference.PreferenceFragment {

        public SharedPreferences prefs;
        /**
         * Set by the activity before the fragment is committed.
         */
        public ViewOptionsActivity activity;

        public OptionsFragment(){
        }

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            this.addPreferencesFromResource(R.xml.preference_view_options);

            // Uses the same default preferences file as the activity, so both see the same values.
            prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        @Override
        public void onDestroy() {
            // Asks the hosting activity to close any dialog it holds for this page; the null check
            // covers a fragment that is no longer attached.
            BasePreferenceActivity activity = (BasePreferenceActivity) getActivity();
            if (activity != null) {
                activity.dismissDialog();
            }
            super.onDestroy();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onResume() {

            super.onResume();

            Preference preference = this.findPreference("KeyMaxDataCountForWarningPref");
            preference.setIcon(null);
            // The stored count falls back to the resource default and is passed to the summary
            // format as a string.
            int numberOfSavedNotifications = prefs.getInt( "KeyMaxDataCountForWarning", this.getResources().getInteger(R.integer.ValMaxDataCountForWarningPref) );
            String sTemp = String.format(Locale.getDefault(), this.getString(R.string.number_of_saved_notifications), String.valueOf(numberOfSavedNotifications));
            preference.setSummary(sTemp);
            preference.setOnPreferenceClickListener( new MaxSavedNotificationsPreferenceClickListener(this, preference) );

            boolean boolTemp;

            ViewOptionsActivity parent = ((ViewOptionsActivity)this.getActivity());
            // Fills in the activity's prefs if they have not been set yet, before reading from
            // them.
            if( parent.prefs == null ){
                parent.prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(parent);
            }
            String key = getString(R.string.KeyUseStatistics);
            boolTemp = parent.prefs.getBoolean(key, this.getResources().getBoolean(R.bool.ValUseStatistics));
            MultiLineCheckBoxPreference checkBoxPreference = (MultiLineCheckBoxPreference)this.findPreference( getString(R.string.KeyUseStatistics) );

            boolean usageAccess = AppUtils.hasUsageStatsPermission(this.getActivity());
            // The statistics box shows checked only when the stored value is true and usage-access
            // permission is granted.
            checkBoxPreference .setChecked( usageAccess ? boolTemp : false );

            checkBoxPreference.setOnPreferenceChangeListener( new AutoRecordChangeListener(this) );

            Activity activity = this.getActivity();
            final String packageName = activity.getPackageName();

            final Preference changeTabOrderPref = this.findPreference("KeyChangeTabOrder");
            final Preference favoriteCharactersPref = findPreference("KeyNumberOfCharactersOfFavoriteTabPref");

            changeTabOrderPref.setOnPreferenceClickListener(new OpenTabOrderClickListener(this));

            int numberOfFavoriteCharacters = prefs.getInt( getString(R.string.KeyNumberOfCharactersOfFavoriteTab), this.getResources().getInteger(R.integer.ValNumberOfCharactersOfFavoriteTab) );
            sTemp = String.format(Locale.getDefault(), this.getString(R.string.number_of_characters_of_favorite_tab_value), String.valueOf(numberOfFavoriteCharacters));
            favoriteCharactersPref.setSummary(sTemp);
            favoriteCharactersPref.setOnPreferenceClickListener(new FavoriteTabCharactersClickListener(this, numberOfFavoriteCharacters, favoriteCharactersPref));

            final MultiLineCheckBoxPreference showLiveTabPref = (MultiLineCheckBoxPreference)this.findPreference("KeyShowLiveTab");
            final Preference liveNotificationLimitationPref = this.findPreference("KeyLimitationOfLiveNotification");

            // The live-notification limit entry is tied to the live-tab box: its change listener
            // gets the limit preference, and the entry is enabled below from the box's current
            // state.
            showLiveTabPref.setOnPreferenceChangeListener(new PreferenceEnabledChangeListener(liveNotificationLimitationPref));

            // On MIUI the live-tab summary is replaced with the show_live_tab_desc text.
            if (AppUtils.isMiui()) {
                showLiveTabPref.setSummary(R.string.show_live_tab_desc);
            }
            liveNotificationLimitationPref.setEnabled(showLiveTabPref.isChecked());
            int savingNumberOfLiveNotifications = prefs.getInt( getString(R.string.KeySavingLiveNotificationLimitation), getResources().getInteger(R.integer.ValSavingLiveNotificationLimitation) );
            sTemp = String.format(java.util.Locale.getDefault(), this.getString(R.string.number_of_live_notifications), String.valueOf(savingNumberOfLiveNotifications));
            liveNotificationLimitationPref.setSummary(sTemp);
            liveNotificationLimitationPref.setIcon(null);
            liveNotificationLimitationPref.setOnPreferenceClickListener(new LiveNotificationLimitListener( this, liveNotificationLimitationPref));

            final MultiLineCheckBoxPreference pref_show_popup_overlay = (MultiLineCheckBoxPreference) this.findPreference(getString(R.string.KeyShowOverlayPopup));
            final ListPreference pref_display_time = (ListPreference) this.findPreference(getString(R.string.KeyReminderDisplayTimePreference));
            final ListPreference pref_auto_repeat_period = (ListPreference) this.findPreference(getString(R.string.KeyReminderAutoRepeatPeriodPreference));
            final SpectrumPreference pref_background_color = (SpectrumPreference) this.findPreference(getString(R.string.KeyReminderBackgroundColorPreference));
            final Preference preference_remember_last_position = findPreference(getString(R.string.KeyRememberLastPosition));

            // The overlay listener gets the four dependent preferences, the activity and the
            // package name.
            pref_show_popup_overlay.setOnPreferenceChangeListener(new OverlayPermissionChangeListener(this, pref_display_time,
                    pref_auto_repeat_period, pref_background_color, (CheckBoxPreference)preference_remember_last_position, activity, packageName));

            // Overlay popups count as on only if stored as on and overlay permission is granted.
            // The same value enables display time, repeat period, background color and
            // remember-position.
            boolTemp = prefs.getBoolean(getString(R.string.KeyShowOverlayPopup), this.getResources().getBoolean(R.bool.ValShowOverlayPopup));
            if( !AppUtils.hasOverlayPermission(activity) ){
                boolTemp = false;
            }
            pref_show_popup_overlay.setChecked(boolTemp);
            pref_display_time.setEnabled(boolTemp);
            pref_auto_repeat_period.setEnabled(boolTemp);
            pref_background_color.setEnabled(boolTemp);
            preference_remember_last_position.setEnabled(boolTemp);

            // Maps stored seconds to list indices: 10, 20 and 30 give 1 to 3, Integer.MAX_VALUE-1
            // gives 4, and any other value falls back to index 0.
            int displayTimeInSeconds = prefs.getInt( getString(R.string.KeyReminderDisplayTimeInSeconds), this.getResources().getInteger(R.integer.ValReminderDisplayTimeInSeconds) );
            int display_time_index = 0;
            if( displayTimeInSeconds == 10 ){
                display_time_index = 1;
            }
            else if( displayTimeInSeconds == 20 ){
                display_time_index = 2;
            }
            else if( displayTimeInSeconds == 30 ){
                display_time_index = 3;
            }
            else if( displayTimeInSeconds == Integer.MAX_VALUE-1 ) {
                display_time_index = 4;
                // For the always-shown value, the repeat-period entry is disabled even when popups
                // are on.
                pref_auto_repeat_period.setEnabled(false);
            }
            // For example, 20 fills the seconds format with "20", while the always-shown value
            // gets the show_always text instead.
            String display_time_description = String.format(this.getString(R.string.number_of_seconds_format), String.valueOf(displayTimeInSeconds));
            if( displayTimeInSeconds == Integer.MAX_VALUE-1 ){
                display_time_description = this.getString(R.string.show_always);
            }
            pref_display_time.setValueIndex(display_time_index);
            pref_display_time.setSummary(display_time_description);
            pref_display_time.setOnPreferenceChangeListener(new ReminderDisplayTimeChangeListener(this, pref_auto_repeat_period, pref_display_time));

            int autoRepeatPeriod = prefs.getInt(getString(R.string.KeyReminderAutoRepeatPeriodInMinutes),
                    this.getResources().getInteger(R.integer.ValReminderAutoRepeatPeriodInMinutes));
            // Minutes map to indices the same way: 5, 10, 30 and 60 give 1 to 4, and anything else
            // gives 0. A period of 0 also gets the fixed "Do not repeat" summary.
            int auto_repeat_index = 0;
            if( autoRepeatPeriod == 5 ){
                auto_repeat_index = 1;
            }
            else if( autoRepeatPeriod == 10 ){
                auto_repeat_index = 2;
            }
            else if( autoRepeatPeriod == 30 ){
                auto_repeat_index = 3;
            }
            else if( autoRepeatPeriod == 60 ){
                auto_repeat_index = 4;
            }
            String auto_repeat_description = String.format(this.getString(R.string.number_of_minutes_format), String.valueOf(autoRepeatPeriod));
            if( autoRepeatPeriod == 0 ){
                auto_repeat_description = "Do not repeat";
            }
            pref_auto_repeat_period.setValueIndex(auto_repeat_index);
            pref_auto_repeat_period.setSummary(auto_repeat_description);
            pref_auto_repeat_period.setOnPreferenceChangeListener(new AutoRepeatPeriodChangeListener(this, pref_auto_repeat_period));

            int background_color = prefs.getInt(getString(R.string.KeyReminderBackgroundColor),
                    this.getResources().getInteger(R.integer.ValReminderBackgroundColor));
            // -1 selects the fixed fallback hex. Any other value is printed as unsigned hex, so
            // 0xFF2196F3 becomes "#FF2196F3", which Color.parseColor reads as #AARRGGBB.
            String background_color_hex = "#f44336";
            if( background_color != -1 ){
                background_color_hex = "#" + Integer.toHexString(background_color).toUpperCase();
            }
            int color = Color.parseColor(background_color_hex);
            pref_background_color.setColor(color);
            pref_background_color.setOnPreferenceChangeListener( new ReminderBackgroundColorChangeListener(this) );
        }

        /**
         * Registers the dialog with the hosting activity so that activity-side cleanup can close
         * it; nothing happens if the fragment is detached.
         */
        public void showDialog(androidx.appcompat.app.AlertDialog dialog){
            BasePreferenceActivity parent = (BasePreferenceActivity) this.getActivity();
            if( parent != null ){
                parent.setDialog((dialog));
            }
        }
    }

    /**
     * The activity's default preferences, registered for change callbacks in onCreate and
     * unregistered in onDestroy.
     */
    public android.content.SharedPreferences prefs;
    public OptionsFragment optionsFragment;
    /**
     * After applyTheme this holds only the night bits, which onConfigurationChanged compares
     * against.
     */
    public int uiMode;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ){
        super.onConfigurationChanged(newConfig);
        // A changed night mode restarts the activity under the new theme, while other changes keep
        // it running.
        if( uiMode != (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) ){
            applyTheme(newConfig);
            Intent intent = new Intent(this, getClass() );
            startActivity(intent);
            finish();
        }
    }

    /**
     * Stores the masked night bits and picks the matching style; an undefined night mode leaves
     * the theme unchanged.
     */
    public void applyTheme(Configuration config){
        uiMode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (uiMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                setTheme(R.style.NightTheme);
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                setTheme(R.style.DayTheme);
                break;
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration config = getResources().getConfiguration();
        // applyTheme replaces this raw value right away with only its night bits.
        uiMode = config.uiMode;
        applyTheme(config);
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        androidx.appcompat.app.ActionBar ab = this.getDelegate().getSupportActionBar();
        if( ab != null ){
            ab.setElevation(0);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        if( optionsFragment != null ){
            this.optionsFragment = null;
        }
        // The new fragment replaces whatever sits in the content view, including one restored from
        // saved state.
        this.optionsFragment = new OptionsFragment();
        // Set directly because the fragment's constructor takes no arguments.
        optionsFragment.activity = this;
        android.app.FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(android.R.id.content, optionsFragment);
        t.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch( item.getItemId() ) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // The dialog field belongs to BasePreferenceActivity; clearing it after dismissal drops
        // the reference.
        if( dialog != null && dialog.isShowing() ){
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 10013 is handled here, and only API 26 gets the dialog. On other versions
        // that result is dropped without reaching super.
        if( requestCode == 10013 ) {
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O) {
                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
                // The dialog cannot be cancelled by tapping outside, so the user picks OK, which
                // finishes this screen, or Cancel, which only closes the dialog.
                alert.setCancelable(false);
                String title = this.getString(R.string.quit_app_warning_title);
                alert.setTitle(title);
                String message = this.getString(R.string.quit_app_warning_desc);
                alert.setMessage(message);
                alert.setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, null);
                androidx.appcompat.app.AlertDialog d = alert.create();
                // Registered with the activity before showing, so onDestroy can dismiss it.
                this.setDialog(d);
                d.show();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
