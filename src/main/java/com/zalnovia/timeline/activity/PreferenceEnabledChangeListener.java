/*
 * Change handler that enables or disables a second preference, held from construction, to match
 * the new value of the one being changed.
 */
package com.zalnovia.timeline.activity;

import android.preference.Preference;

public final class PreferenceEnabledChangeListener implements Preference.OnPreferenceChangeListener {
    private final Preference preference;

    public PreferenceEnabledChangeListener(Preference preference) {
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue must be a Boolean, or the cast throws.
        final boolean isEnabled = ((Boolean) newValue).booleanValue();
        this.preference.setEnabled(isEnabled);
        return true;
    }
}
