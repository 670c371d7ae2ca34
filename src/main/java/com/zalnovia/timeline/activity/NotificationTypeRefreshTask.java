package com.zalnovia.timeline.activity;

/**
 * Posted work that calls updateList only after the adapter's d() has run.
 */
public final class NotificationTypeRefreshTask implements Runnable {
    private final NotificationTypeActivity activity;

    public NotificationTypeRefreshTask(NotificationTypeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.listAdapter.d();
        activity.updateList();
    }
}
