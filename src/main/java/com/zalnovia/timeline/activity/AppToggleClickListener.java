/*
 * Click handler for a row in the app selection list that flips the row's checkbox. The row at
 * position 0 always flips. Other rows flip unless the activity is in
 * "SelectAppsToExcludeFromRecording" mode and the exclude-all-installed-apps preference,
 * defaulting to the R.bool value, is on.
 */
package com.zalnovia.timeline.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import com.zalnovia.timeline.R;

public final class AppToggleClickListener implements View.OnClickListener {
    private final SelectAppsActivity.AppListAdapter adapter;
    private final int position;
    private final SharedPreferences preferences;

    public AppToggleClickListener(SelectAppsActivity.AppListAdapter adapter, int position, SharedPreferences preferences) {
        this.adapter = adapter;
        this.position = position;
        this.preferences = preferences;
    }

    @Override
    public void onClick(View v) {
        if (position == 0) {
            CheckBox checkBox = v.findViewById(R.id.checkbox);
            checkBox.setChecked(!checkBox.isChecked());
        } else {
            boolean manuallySettable = true;
            // In that combination the individual rows are locked, so a click does nothing; in any
            // other selection mode the preference is not consulted.
            if (adapter.activity.selectionMode.equals("SelectAppsToExcludeFromRecording") && preferences.getBoolean(adapter.activity.getString(R.string.KeyExcludeAllInstalledAppsFromRecording), adapter.activity.getResources().getBoolean(R.bool.ValExcludeAllInstalledAppsFromRecording))) {
                manuallySettable = false;
            }
            if (manuallySettable) {
                CheckBox checkBox = v.findViewById(R.id.checkbox);
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }
}
