package com.zalnovia.timeline.activity;

/**
 * Posted work that calls updateList only after the adapter's d() has run.
 */
public final class SavedNotificationsRefreshTask implements Runnable {
    private final SavedNotificationsActivity activity;

    public SavedNotificationsRefreshTask(SavedNotificationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.listAdapter.d();
        activity.updateList();
    }
}
