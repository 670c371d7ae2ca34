/*
 * A dialog button handler that opens the system notification-listener access screen for the stored
 * activity, reporting back under the stored request code. If no activity handles that action, it
 * tries the security settings screen with the same code. If that is also missing, the click only
 * logs the error.
 */
package app.sql;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public final class NotificationAccessClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Integer requestCode;

    public NotificationAccessClickListener(Activity activity, Integer requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        try {
            activity.startActivityForResult(new Intent ("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                activity.startActivityForResult(new Intent (Settings.ACTION_SECURITY_SETTINGS), requestCode);
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
            }
        }
    }
}
