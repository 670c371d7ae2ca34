package com.zalnovia.timeline.activity;

/**
 * Posted work that updates the empty state only after the adapter has been refreshed.
 */
public final class SavedNotificationsRefreshTask implements Runnable {
    private final SavedNotificationsActivity activity;

    public SavedNotificationsRefreshTask(SavedNotificationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.adapter.notifyDataSetChanged();
        activity.updateEmptyState();
    }
}
