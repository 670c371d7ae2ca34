package com.zalnovia.timeline.activity;

import android.preference.Preference;

import app.sql.AppUtils;

public final class AutoRecordChangeListener implements Preference.OnPreferenceChangeListener {
    private final ViewOptionsActivity.OptionsFragment fragment;

    public AutoRecordChangeListener(ViewOptionsActivity.OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue must be a Boolean. The dialog appears only when it is true and
        // hasUsageStatsPermission returns false.
        if (((Boolean) newValue) && !AppUtils.hasUsageStatsPermission(fragment.getActivity())) {
            AppUtils.showUsageAccessDialog(fragment.getActivity(), false, null);
        }
        // The change is always accepted, whether or not the dialog appeared.
        return true;
    }
}
