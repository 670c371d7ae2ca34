package timeline.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On the DELETE_FINISHED broadcast, reloads notifications from 0 with the current filter, then
 * ends the deleting state.
 */
public final class DeleteFinishedReceiver extends BroadcastReceiver {
    public final LiveTabFragment fragment;

    public DeleteFinishedReceiver(LiveTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        LiveTabFragment a = this.fragment;
        a.loadNotifications(0, a.filter);
        a = this.fragment;
        a.finishDeleting();
        a = this.fragment;
        a.isDeleting = false;
    }
}
