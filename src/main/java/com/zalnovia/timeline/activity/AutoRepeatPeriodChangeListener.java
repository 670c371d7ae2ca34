/*
 * Handles a change to the auto-repeat period list preference. The chosen string is mapped to a
 * whole number of minutes, written as an int to the fragment's shared preferences, and shown as
 * the preference summary.
 */
package com.zalnovia.timeline.activity;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

import com.zalnovia.timeline.R;

public final class AutoRepeatPeriodChangeListener implements Preference.OnPreferenceChangeListener {
  public final ViewOptionsActivity.OptionsFragment fragment;
  public final ListPreference periodPreference;

  public AutoRepeatPeriodChangeListener(ViewOptionsActivity.OptionsFragment fragment, ListPreference periodPreference) {
    this.fragment = fragment;
    this.periodPreference = periodPreference;
  }

  @Override
  public boolean onPreferenceChange(
      Preference preference,
      Object newValue) {
    String value = (String) newValue;
    int v;
    // Only "5", "10", "30" and "60" map to that many minutes. Any other string becomes 0, which
    // means the reminder does not repeat.
    switch (value) {
      case "5":
        v = 5;
        break;
      case "10":
        v = 10;
        break;
      case "30":
        v = 30;
        break;
      case "60":
        v = 60;
        break;
      default:
        v = 0;
        break;
    }
    SharedPreferences.Editor editor = fragment.prefs.edit();
    editor.putInt(fragment.getString(R.string.KeyReminderAutoRepeatPeriodInMinutes), v);
    editor.apply();
    String summary = String.format(fragment.getString(R.string.number_of_minutes_format), String.valueOf(v));
    // A period of 0 replaces the formatted text, which would otherwise read as zero minutes.
    if (v == 0) {
      summary = "Do not repeat";
    }
    periodPreference.setSummary(summary);
    // Returning true lets the ListPreference keep the newly chosen entry, alongside the int
    // written above.
    return true;
  }
}
