/*
 * Runnable that places the notification type screen's app bar container at the y coordinate given
 * when it was built.
 */
package timeline.handlers;

import com.zalnovia.timeline.activity.NotificationTypeActivity;

public final class NotificationTypeYSetter implements Runnable {
    public final NotificationTypeActivity activity;
    public final float y;

    public NotificationTypeYSetter(NotificationTypeActivity a, float y) {
        this.activity = a;
        this.y = y;
    }

    @Override
    public final void run() {
        this.activity.appBarContainer.setY(y);
    }
}
