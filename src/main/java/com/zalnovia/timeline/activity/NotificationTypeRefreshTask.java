package com.zalnovia.timeline.activity;

/**
 * Posted work that updates the empty state only after the adapter has been refreshed.
 */
public final class NotificationTypeRefreshTask implements Runnable {
    private final NotificationTypeActivity activity;

    public NotificationTypeRefreshTask(NotificationTypeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.adapter.notifyDataSetChanged();
        activity.updateEmptyState();
    }
}
