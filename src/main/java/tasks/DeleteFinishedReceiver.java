package tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnovia.timeline.activity.SavedNotificationsActivity;

/**
 * On DELETE_FINISHED, reloads the list, closes the progress dialog and ends the deleting state.
 */
public final class DeleteFinishedReceiver extends BroadcastReceiver {
    public final SavedNotificationsActivity activity;

    public DeleteFinishedReceiver(SavedNotificationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.refresh();
        activity.cleanup();
        activity.deleting = false;
    }
}
