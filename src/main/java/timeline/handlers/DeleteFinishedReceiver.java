/*
 * Handles the DELETE_FINISHED local broadcast for a LiveTabFragment. It reloads the notifications
 * with the fragment's current filter, then ends the deleting state and clears isDeleting.
 */
package timeline.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DeleteFinishedReceiver extends BroadcastReceiver {
    public final LiveTabFragment fragment;

    public DeleteFinishedReceiver(LiveTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.fragment.loadNotifications(0, this.fragment.filter);
        this.fragment.finishDeleting();
        this.fragment.isDeleting = false;
    }
}
