/*
 * Runnable that tells the given activity's adapter its whole data set changed, so every bound row
 * is rebound.
 */
package com.zalnovia.timeline.activity;

public class AdapterRefreshRunnable implements Runnable {
    final private NotificationTypeActivity activity;

    public AdapterRefreshRunnable(NotificationTypeActivity notificationTypeActivity) {
        activity = notificationTypeActivity;
    }

    @Override
    public void run() {
        activity.adapter.notifyDataSetChanged();
    }
}
