/*
 * Keeps the Backup now and Delete after backup preferences enabled only while the auto-backup
 * checkbox is checked, by mirroring each new checkbox value onto both.
 */
package com.zalnovia.timeline.activity;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

public final class DependentPreferenceListener implements Preference.OnPreferenceChangeListener
{

    public final Preference backupNow;
    public final CheckBoxPreference deleteAfterBackup;

    /**
     * Both references come from the settings fragment and must be non-null, because every change
     * writes to them.
     */
    public DependentPreferenceListener(Preference backupNow, CheckBoxPreference deleteAfterBackup)
    {
        this.backupNow = backupNow;
        this.deleteAfterBackup = deleteAfterBackup;
    }

    /**
     * The new value has to be a Boolean, as a checkbox supplies, or the cast fails. Returning true
     * lets the checkbox store that value.
     */
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        backupNow.setEnabled((boolean) newValue);
        deleteAfterBackup.setEnabled((boolean) newValue);

        return true;
    }
}
