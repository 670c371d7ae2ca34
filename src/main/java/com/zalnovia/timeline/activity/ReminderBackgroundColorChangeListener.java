/*
 * Change handler that writes the new reminder background color into fragment.prefs, under the key
 * from the KeyReminderBackgroundColor string resource, and accepts the change.
 */
package com.zalnovia.timeline.activity;

import android.content.SharedPreferences;
import android.preference.Preference;

import com.zalnovia.timeline.R;

public final class ReminderBackgroundColorChangeListener implements Preference.OnPreferenceChangeListener {
    private final ViewOptionsActivity.OptionsFragment fragment;

    public ReminderBackgroundColorChangeListener(ViewOptionsActivity.OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final SharedPreferences.Editor editor = fragment.prefs.edit();
        // newValue is cast to int, so it must arrive as an Integer.
        editor.putInt(fragment.getString(R.string.KeyReminderBackgroundColor), (int) newValue);
        editor.apply();
        return true;
    }
}
