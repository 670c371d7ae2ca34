/*
 * Preference click handler that opens the system app-details settings screen for this app's own
 * package.
 */
package com.zalnovia.timeline.activity;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.Toast;

import com.zalnovia.timeline.R;

public final class OpenAppDetailsClickListener implements Preference.OnPreferenceClickListener {
    private final BasicOptionsActivity.BasicOptionsFragment fragment;

    public OpenAppDetailsClickListener(BasicOptionsActivity.BasicOptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        // The data URI takes the form package:<name>, which tells the settings action which app to
        // show.
        intent.setData(Uri.parse("package:" + fragment.getActivity().getPackageName()));
        // These flags start the screen in a new task that stays out of history and recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            fragment.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(fragment.parentActivity, R.string.no_target_found, Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
