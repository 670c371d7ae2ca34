/*
 * Preference click handler that edits the saved-notification warning count, stored as an int under
 * the literal key "KeyMaxDataCountForWarning" in fragment.prefs. The dialog shows the stored
 * count, or the R.integer default, with an explanatory message. OK parses the field, writes the
 * result, and rewrites the summary of the preference given to the constructor. The dialog passes
 * through fragment.showDialog before show().
 */
package com.zalnovia.timeline.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zalnovia.timeline.R;

import java.util.Locale;

public final class MaxSavedNotificationsPreferenceClickListener implements Preference.OnPreferenceClickListener {
    private final ViewOptionsActivity.OptionsFragment fragment;
    private final Preference preference;

    public MaxSavedNotificationsPreferenceClickListener(ViewOptionsActivity.OptionsFragment fragment, Preference preference) {
        this.fragment = fragment;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final LayoutInflater inflater = (LayoutInflater) fragment.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No inflater means no dialog; the click is still reported as handled.
        if (inflater != null) {
            final int maxCount = fragment.prefs.getInt("KeyMaxDataCountForWarning", fragment.getResources().getInteger(R.integer.ValMaxDataCountForWarningPref));
            final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
            builder.setTitle(fragment.getString(R.string.limitation_of_saved_notification));
            builder.setMessage(fragment.getString(R.string.saving_limitation_max_number_of_saved_notifications_des));
            final View view = inflater.inflate(R.layout.dialog_edit_text, null);
            final EditText editText = (EditText) view.findViewById(R.id.edit_text_value);
            editText.setText(String.valueOf(maxCount));
            builder.setView(view);
            builder.setPositiveButton(fragment.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String enteredValue = editText.getText().toString();
                    // The fallback is the count read when the dialog opened, so input like "12a"
                    // stores that same count again rather than a default.
                    int enteredNumber = maxCount;
                    try {
                        enteredNumber = Integer.parseInt(enteredValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // No range check is made here: any int that parses, such as 0 or -5, is
                    // written as typed.
                    final SharedPreferences.Editor editor = fragment.prefs.edit();
                    editor.putInt("KeyMaxDataCountForWarning", enteredNumber);
                    editor.apply();
                    // The constructor's preference field is updated, not the clicked parameter
                    // that shares its name.
                    MaxSavedNotificationsPreferenceClickListener.this.preference.setSummary(String.format(Locale.getDefault(),
                            fragment.getString(R.string.number_of_saved_notifications),
                            String.valueOf(enteredNumber)));
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(fragment.getString(android.R.string.cancel), new MaxCountCancelListener());
            final AlertDialog dialog = builder.create();
            fragment.showDialog(dialog);
            dialog.show();
        }
        return true;
    }
}
