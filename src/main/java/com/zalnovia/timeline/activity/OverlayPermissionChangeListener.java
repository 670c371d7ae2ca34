/*
 * Reacts to a boolean preference whose on state needs the permission to draw over other apps. The
 * new state enables or disables four dependent preferences. When the preference is switched on
 * without that permission on API 23 or later, a dialog offers to open the system screen for
 * granting it to this package. The fragment launches that screen with request code 10013, so the
 * outcome is delivered to the fragment's onActivityResult.
 */
package com.zalnovia.timeline.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import app.sql.AppUtils;

import com.zalnovia.timeline.R;
import com.thebluealliance.spectrum.SpectrumPreference;

public final class OverlayPermissionChangeListener implements Preference.OnPreferenceChangeListener {
  public final ViewOptionsActivity.OptionsFragment fragment;
  public final ListPreference displayTimePreference;
  public final ListPreference autoRepeatPeriodPreference;
  public final SpectrumPreference spectrumPreference;
  public final CheckBoxPreference checkBoxPreference;
  public final Activity activity;
  public final String packageName;

  public OverlayPermissionChangeListener(
      ViewOptionsActivity.OptionsFragment fragment,
      ListPreference displayTimePreference,
      ListPreference autoRepeatPeriodPreference,
      SpectrumPreference spectrumPreference,
      CheckBoxPreference checkBoxPreference, Activity activity,
      String packageName) {
    this.fragment = fragment;
    this.displayTimePreference = displayTimePreference;
    this.autoRepeatPeriodPreference = autoRepeatPeriodPreference;
    this.spectrumPreference = spectrumPreference;
    this.checkBoxPreference = checkBoxPreference;
    this.activity = activity;
    this.packageName = packageName;
  }

  @Override
  public boolean onPreferenceChange(
      Preference preference,
      Object newValue) {
    // The cast expects a Boolean from a checkbox or switch preference. The four preferences below
    // are enabled when it is on and disabled when it is off.
    boolean checked = (boolean) newValue;
    displayTimePreference.setEnabled(checked);
    autoRepeatPeriodPreference.setEnabled(checked);
    spectrumPreference.setEnabled(checked);
    checkBoxPreference.setEnabled(checked);
    if (checked
        && !AppUtils.hasOverlayPermission(activity)) {
      // Below API 23 no dialog is shown, because ACTION_MANAGE_OVERLAY_PERMISSION and the runtime
      // overlay permission exist only from that level.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        // Not cancelable, so back or an outside tap cannot close it; only OK does.
        builder.setCancelable(false);
        builder.setTitle(R.string.get_draw_overlay_permission_title);
        builder.setMessage(R.string.get_draw_overlay_permission_desc);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(
              DialogInterface dialog,
              int which) {
            // If the settings screen cannot be started, the exception is only printed and the
            // preference still turns on.
            try {
              Intent intent = new Intent(
                  Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                  Uri.parse("package:" + packageName));
              fragment.startActivityForResult(intent, 10013);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
      }
    }
    // The change is accepted whether or not the permission is granted afterwards.
    return true;
  }
}
