/*
 * Opens the system screen listing battery optimization exemptions when the preference is tapped,
 * starting it through the given fragment. If starting it throws, for example because no activity
 * handles the intent, it logs the error and shows a long toast on the fragment's parent activity.
 */
package com.zalnovia.timeline.activity;

import com.zalnovia.timeline.R;

public final class BatteryOptimizationClickListener implements android.preference.Preference.OnPreferenceClickListener
{
    public final BasicOptionsActivity.BasicOptionsFragment fragment;

    public BatteryOptimizationClickListener(BasicOptionsActivity.BasicOptionsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick( android.preference.Preference preference ){
        android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        try {
            fragment.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            android.widget.Toast.makeText(fragment.parentActivity, R.string.no_target_found, android.widget.Toast.LENGTH_LONG).show();
        }
        // Returning true marks the click as handled, including after a failure.
        return true;
    }
}
