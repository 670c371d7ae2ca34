package timeline.handlers;

/**
 * Runnable for the statistics list. It calls the adapter first, then onListRefreshed.
 */
public final class NotificationsRefreshTask implements Runnable {
    public final AllTabFragment notifications;

    public NotificationsRefreshTask(AllTabFragment fragment) {
        this.notifications = fragment;
    }

    @Override
    public final void run() {
        this.notifications.adapter.notifyDataSetChanged();
        this.notifications.onListRefreshed();
    }
}
