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
     * Reloads from offset 0 with the fragment's own limit. isDeleting is cleared only after
     * finishDeleting.
     */
    public final void onReceive(Context context, Intent intent) {
        this.fragment.loadPage(0, this.fragment.limit);
        this.fragment.finishDeleting();
        this.fragment.isDeleting = false;
    }
}
