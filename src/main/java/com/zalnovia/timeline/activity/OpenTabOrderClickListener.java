/*
 * Preference click handler that opens ChangeTabOrderActivity from the options fragment and reports
 * the click as handled.
 */
package com.zalnovia.timeline.activity;

import android.content.Intent;
import android.preference.Preference;

public final class OpenTabOrderClickListener implements Preference.OnPreferenceClickListener {
    private final ViewOptionsActivity.OptionsFragment fragment;

    public OpenTabOrderClickListener(ViewOptionsActivity.OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final Intent openTabOrderActivityIntent = new Intent(fragment.activity, ChangeTabOrderActivity.class);
        fragment.startActivity(openTabOrderActivityIntent);
        return true;
    }
}
