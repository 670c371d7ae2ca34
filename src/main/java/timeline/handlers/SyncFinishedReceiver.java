/*
 * Receiver that DataSyncDialogListener registers for the sync finish broadcast. It closes the
 * progress dialog, reloads the activity, then sets PREV_DATA_SYNCED to true and
 * NEED_PREV_DATA_SYNC to false.
 */
package timeline.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalnovia.timeline.activity.NotificationTypeActivity;

public final class SyncFinishedReceiver extends BroadcastReceiver {
    public final NotificationTypeActivity activity;

    public SyncFinishedReceiver(NotificationTypeActivity notificationTypeActivity) {
        this.activity = notificationTypeActivity;
    }

    public final void onReceive(Context context, Intent intent) {
        this.activity.dismissSynchronizeDialog();
        this.activity.reload();
        SharedPreferences.Editor editor = this.activity.getPreferences().edit();
        editor.putBoolean("PREV_DATA_SYNCED", true);
        editor.putBoolean("NEED_PREV_DATA_SYNC", false);
        // Both flags are committed in one apply, so they are written together.
        editor.apply();
    }
}
