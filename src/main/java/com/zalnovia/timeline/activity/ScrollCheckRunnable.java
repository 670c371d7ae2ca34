/*
 * Posted to the recycler view after each load; it brings the app bar back into view when more
 * pages may exist and the list is either empty or showing its first row.
 */
package com.zalnovia.timeline.activity;

public class ScrollCheckRunnable implements Runnable {
    public final LoadResultRunnable loadResultRunnable;

    public ScrollCheckRunnable(LoadResultRunnable loadResultRunnable) {
        this.loadResultRunnable = loadResultRunnable;
    }

    @Override
    public void run() {
        if (loadResultRunnable.task.activity.hasMorePages &&
                (loadResultRunnable.task.activity.notifications.size() == NotificationTypeActivity.DEFAULT_ZERO ||
                        loadResultRunnable.task.activity.firstVisibleItem == NotificationTypeActivity.DEFAULT_ZERO)
        ) {
            loadResultRunnable.task.activity.showAppBar();
        }
    }
}
