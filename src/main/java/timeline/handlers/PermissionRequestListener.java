/*
 * Cancels the dialog, then asks AppUtils to show the notification-access prompt with request code
 * 10010. When that call returns null, MainActivity goes on to checkDeviceProtection.
 */
package timeline.handlers;

import android.content.DialogInterface;

import app.sql.AppUtils;
import com.zalnovia.timeline.activity.MainActivity;

public final class PermissionRequestListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public PermissionRequestListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
        if (AppUtils.showNotificationAccessDialog(this.activity, 10010) == null) {
            this.activity.checkDeviceProtection();
        }
    }
}
