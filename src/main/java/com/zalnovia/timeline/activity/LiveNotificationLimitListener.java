/*
 * Lets the user edit the stored limit on saved live notifications through a dialog with a number
 * field. A click on the preference opens the dialog, prefilled with the stored limit or the
 * resource default. On OK the text is parsed and compared with that value. Values above 1000 are
 * refused with an error dialog, values above the current limit need a second confirmation, and any
 * other value is saved at once. Each save also rewrites the preference summary, and every dialog
 * is passed to the fragment's showDialog before it is shown.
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

public final class LiveNotificationLimitListener implements Preference.OnPreferenceClickListener {
  /**
   * Despite its name this is the options fragment. Its activity field supplies the Context for the
   * inflater and dialogs, and its prefs field is the store read and written here.
   */
  public final ViewOptionsActivity.OptionsFragment activity;
  public final Preference preference;

  public LiveNotificationLimitListener(ViewOptionsActivity.OptionsFragment activity, Preference preference) {
    this.activity = activity;
    this.preference = preference;
  }

  @Override
  public boolean onPreferenceClick(Preference clickedPreference) {
    LayoutInflater inflater = (LayoutInflater) activity.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // If no inflater service is returned, no dialog appears, but the click is still reported as
    // handled.
    if (inflater != null) {
      // Read once per click, savedLimit serves as the prefilled text, the fallback for unparseable
      // input and the threshold that triggers the confirmation dialog.
      final int savedLimit = activity.prefs.getInt(
          activity.getString(R.string.KeySavingLiveNotificationLimitation),
          activity.getResources().getInteger(R.integer.ValSavingLiveNotificationLimitation));
      AlertDialog.Builder builder = new AlertDialog.Builder(activity.activity);
      builder.setTitle(activity.getString(R.string.limitation_of_live_notification));
      builder.setMessage(activity.getString(R.string.saving_limitation_max_number_of_live_notifications_des));
      // Inflated without a parent because the AlertDialog hosts the view through setView.
      View view = inflater.inflate(R.layout.dialog_edit_text, null);
      final EditText editText = view.findViewById(R.id.edit_text_value);
      editText.setText(String.valueOf(savedLimit));
      builder.setView(view);
      builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        public void onClick(
            DialogInterface dialog,
            int which) {
          String s = editText.getText().toString();
          int limitation;
          // Empty or non-numeric text falls back to savedLimit. If that value is at most 1000, it
          // takes the last branch and writes the same value back.
          try {
            limitation = Integer.parseInt(s);
          } catch (Exception e) {
            e.printStackTrace();
            limitation = savedLimit;
          }
          // Example with savedLimit 50: entering 2000 shows the error and saves nothing, 200 asks
          // for confirmation, and 20 is stored directly.
          if (limitation > 1000) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity.activity);
            builder.setTitle(activity.getString(R.string.saving_limitation_error_title));
            builder.setMessage(activity.getString(R.string.saving_limitation_error_message));
            builder.setPositiveButton(activity.getString(android.R.string.ok), null);
            AlertDialog alertDialog = builder.create();
            activity.showDialog(alertDialog);
            alertDialog.show();
          } else if (limitation > savedLimit) {
            // Copied into a final local so the confirmation buttons can capture it.
            final int newLimit = limitation;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity.activity);
            builder.setTitle(activity.getString(R.string.saving_limitation_warning_title));
            builder.setMessage(activity.getString(R.string.saving_limitation_warning_message));
            builder.setPositiveButton(activity.getString(R.string.save_value), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(
                  DialogInterface dialog,
                  int which) {
                SharedPreferences.Editor editor = activity.prefs.edit();
                editor.putInt(activity.getString(R.string.KeySavingLiveNotificationLimitation), newLimit);
                editor.apply();
                preference.setSummary(
                    String.format(
                        Locale.getDefault(), activity.getString(R.string.number_of_live_notifications),
                        String.valueOf(newLimit)));
              }
            });
            // This button keeps the old limit by writing savedLimit back and restoring its
            // summary, so the stored value ends up unchanged.
            builder.setNegativeButton(activity.getString(R.string.save_defaults), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(
                  DialogInterface dialog,
                  int which) {
                SharedPreferences.Editor editor = activity.prefs.edit();
                editor.putInt(
                    activity.getString(R.string.KeySavingLiveNotificationLimitation),
                    savedLimit);
                editor.apply();
                preference.setSummary(
                    String.format(
                        Locale.getDefault(), activity.getString(R.string.number_of_live_notifications),
                        String.valueOf(savedLimit)));
              }
            });
            AlertDialog alertDialog = builder.create();
            activity.showDialog(alertDialog);
            alertDialog.show();
          } else {
            SharedPreferences.Editor editor = activity.prefs.edit();
            editor.putInt(activity.getString(R.string.KeySavingLiveNotificationLimitation), limitation);
            editor.apply();
            preference.setSummary(
                String.format(Locale.getDefault(), activity.getString(R.string.number_of_live_notifications),
                    String.valueOf(limitation)));
          }
          // The edit dialog closes in every branch, while any error or confirmation dialog opened
          // above stays up on its own.
          dialog.dismiss();
        }
      });
      builder.setNegativeButton(activity.getString(android.R.string.cancel), new DismissDialogListener());
      AlertDialog alertDialog = builder.create();
      activity.showDialog(alertDialog);
      alertDialog.show();
    }
    // The click counts as handled in every case.
    return true;
  }
}
