/*
 * Runnable that animates the notification type screen's app bar container back to zero vertical
 * translation over 300 ms.
 */
package timeline.handlers;

import com.zalnovia.timeline.activity.NotificationTypeActivity;

public final class NotificationTypeSlideInTask implements Runnable {
    public final NotificationTypeActivity activity;

    public NotificationTypeSlideInTask(NotificationTypeActivity activity) { this.activity = activity; }

    @Override
    public final void run() {
        activity.appBarContainer.animate().translationY(0f).setDuration(300L).start();
    }
}
