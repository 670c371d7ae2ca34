/*
 * Handles a change to the reminder display time list preference. The chosen string becomes a
 * number of seconds, which is saved to the fragment's shared preferences and shown as the summary.
 * One special value also disables the auto-repeat period preference.
 */
package com.zalnovia.timeline.activity;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

import com.zalnovia.timeline.R;

public final class ReminderDisplayTimeChangeListener implements Preference.OnPreferenceChangeListener {
  public final ViewOptionsActivity.OptionsFragment fragment;
  public final ListPreference autoRepeatPeriodPreference;
  public final ListPreference summaryPreference;

  public ReminderDisplayTimeChangeListener(
      ViewOptionsActivity.OptionsFragment fragment,
      ListPreference autoRepeatPeriodPreference,
      ListPreference summaryPreference) {
    this.fragment = fragment;
    this.autoRepeatPeriodPreference = autoRepeatPeriodPreference;
    this.summaryPreference = summaryPreference;
  }

  @Override
  public boolean onPreferenceChange(
      Preference preference,
      Object newValue) {
    String value = (String) newValue;
    // This enable runs before the switch, so a later choice undoes the disable done by the special
    // case below.
    autoRepeatPeriodPreference.setEnabled(true);
    int v;
    switch (value) {
      case "10":
        v = 10;
        break;
      case "20":
        v = 20;
        break;
      case "30":
        v = 30;
        break;
      // 2147483646 is Integer.MAX_VALUE - 1. Choosing it disables the auto-repeat preference, and every
      // other choice re-enables it above.
      case "2147483646":
        // Value used for "show always"
        v = 2147483646;
        autoRepeatPeriodPreference.setEnabled(false);
        break;
      // Any string not listed above falls back to 5 seconds.
      default:
        v = 5;
        break;
    }
    SharedPreferences.Editor editor = fragment.prefs.edit();
    editor.putInt(fragment.getString(R.string.KeyReminderDisplayTimeInSeconds), v);
    editor.apply();
    String summary = String.format(fragment.getString(R.string.number_of_seconds_format), String.valueOf(v));
    // Without this swap the summary would read as 2147483646 seconds.
    if (v == 2147483646) {
      summary = fragment.getString(R.string.show_always);
    }
    summaryPreference.setSummary(summary);
    return true;
  }
}
