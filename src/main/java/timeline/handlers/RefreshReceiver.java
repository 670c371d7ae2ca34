package timeline.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class RefreshReceiver extends BroadcastReceiver {
    public final AppTabFragment fragment;

    public RefreshReceiver(AppTabFragment appTabFragment) {
        this.fragment = appTabFragment;
    }

    /**
     * Reloads from offset 0 with the fragment's own limit. syncPending is cleared only after the
     * views update.
     */
    public final void onReceive(Context context, Intent intent) {
        this.fragment.loadPage(0, this.fragment.limit);
        this.fragment.updateViews();
        this.fragment.syncPending = false;
    }
}
