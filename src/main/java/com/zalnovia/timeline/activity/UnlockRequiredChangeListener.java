/*
 * Change handler for a checkbox preference that lets the change through only when the app has the
 * unlock purchase. Without it, the checkbox is forced off and a dialog is shown whose OK starts
 * the billing flow. False is then returned so the new value is not kept.
 */
package com.zalnovia.timeline.activity;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import timeline.handlers.BasePreferenceActivity;
import app.sql.AppUtils;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;

public final class UnlockRequiredChangeListener implements Preference.OnPreferenceChangeListener {
    private final BasicOptionsActivity.BasicOptionsFragment fragment;
    private final CheckBoxPreference checkBoxPreference;

    public UnlockRequiredChangeListener(BasicOptionsActivity.BasicOptionsFragment fragment, CheckBoxPreference preference) {
        this.fragment = fragment;
        this.checkBoxPreference = preference;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (!AppUtils.hasUnlockPurchase((TimelineApplication) fragment.parentActivity.getApplication())) {
            checkBoxPreference.setChecked(false);
            final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.parentActivity);
            builder.setTitle(fragment.getString(R.string.unlock_key_required));
            builder.setMessage(fragment.getString(R.string.purchase_confirmation));
            builder.setPositiveButton(fragment.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.launchBillingFlow(fragment.parentActivity);
                }
            });
            builder.setNegativeButton(fragment.getString(android.R.string.cancel), null);
            final AlertDialog dialog = builder.create();
            // The dialog is registered with the hosting BasePreferenceActivity only when the
            // fragment is attached; it is shown either way.
            final BasePreferenceActivity activity = (BasePreferenceActivity) fragment.getActivity();
            if (activity != null) {
                activity.setDialog(dialog);
            }
            dialog.show();
            // Returning false rejects the change, so the stored preference keeps its old value.
            return false;
        } else {
            return true;
        }
    }
}
