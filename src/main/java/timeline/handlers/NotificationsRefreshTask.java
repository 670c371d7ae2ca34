/*
 * Runnable that redraws the all tab fragment's list through its adapter and then calls the
 * fragment's onListRefreshed.
 */
package timeline.handlers;

public final class NotificationsRefreshTask implements Runnable {
    public final AllTabFragment fragment;

    public NotificationsRefreshTask(AllTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.adapter.notifyDataSetChanged();
        this.fragment.onListRefreshed();
    }
}
