package callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnovia.timeline.activity.NotificationTypeActivity;

/**
 * On DELETE_FINISHED, reloads the types list, closes the progress dialog and ends the deleting state.
 */
public final class DeleteFinishedReceiver extends BroadcastReceiver {
    public final NotificationTypeActivity activity;

    public DeleteFinishedReceiver(NotificationTypeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.reload();
        activity.dismissDeleteDialog();
        activity.isDeleting = false;
    }
}
