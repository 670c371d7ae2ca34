/*
 * Decides where the launch screen goes once its progress dialog is closed. The checks run in
 * order: exemption from battery optimization (API 23 and up, unless the skip preference is set),
 * then notification listener access, then storage write permission (API 23 and up). The first
 * check that fails shows the permission panel, updates that one status and stops. When all checks
 * pass, the main activity is opened.
 */
package timeline.handlers;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.zalnovia.timeline.activity.LaunchActivity;

import app.sql.AppUtils;

public final class LaunchContinuationTask implements Runnable {
    public final LaunchActivity activity;

    public LaunchContinuationTask(LaunchActivity a) {
        this.activity = a;
    }

    @Override
    public final void run() {
        LaunchActivity a = this.activity;
        Dialog dialog = a.progressDialog;
        // The dialog is dismissed and the field nulled, so a later run finds nothing to dismiss.
        if (dialog != null) {
            dialog.dismiss();
            a.progressDialog = null;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
            boolean skipBattery = prefs.getBoolean("IGNORE_EXCLUDE_FROM_BATTERY_OPTIMIZATION_CHECK_OPTION", false);
            // The early return means only the battery status is shown in this pass, even if other
            // checks would also fail.
            if (!skipBattery && !pm.isIgnoringBatteryOptimizations(a.getPackageName())) {
                a.showPermissionPanel();
                a.updateBatteryStatus();
                return;
            }
        } else {
            // Below API 23 the battery check is disabled and its status updated, and the flow goes
            // on to the next checks.
            a.disableBatteryCheck();
            a.updateBatteryStatus();
        }

        boolean notifEnabled = AppUtils.isNotificationListenerEnabled(a);
        if (!notifEnabled) {
            a.showPermissionPanel();
            a.updateNotificationStatus();
        } else if (Build.VERSION.SDK_INT >= 23) {
            // Anything other than PERMISSION_DENIED counts as granted.
            boolean storageGranted = a.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED;
            if (!storageGranted) {
                a.showPermissionPanel();
                a.updateStorageStatus();
            } else {
                a.goToMainActivity(null);
            }
        } else {
            // Below API 23 there are no runtime permissions to ask for, so notification access is
            // the last check.
            a.goToMainActivity(null);
        }
    }
}
