/*
 * Keeps the auto-backup checkbox from being turned on by clearing it and refusing the new value on
 * every change attempt.
 */
package com.zalnovia.timeline.activity;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

public final class ForceUncheckListener implements Preference.OnPreferenceChangeListener
{
    public final CheckBoxPreference useAutoBackup;

    public ForceUncheckListener(CheckBoxPreference preference)
    {
        useAutoBackup = preference;
    }

    /**
     * setChecked(false) writes false itself, and returning false rejects the incoming value, so
     * the box stays unchecked whatever was chosen.
     */
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        useAutoBackup.setChecked(false);
        return false;
    }
}
