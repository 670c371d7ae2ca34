/*
 * Receiver for a NotificationTypeActivity that, on any intent, dismisses the activity's sync
 * dialog and then updates its empty state; the intent is not read.
 */
package timeline.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnovia.timeline.activity.NotificationTypeActivity;

public final class NotificationSyncReceiver extends BroadcastReceiver {
    public final NotificationTypeActivity activity;

    public NotificationSyncReceiver(NotificationTypeActivity notificationTypeActivity) {
        this.activity = notificationTypeActivity;
    }

    public final void onReceive(Context context, Intent intent) {
        this.activity.dismissSynchronizeDialog();
        this.activity.updateEmptyState();
    }
}
