/*
 * Runnable that moves NotificationTypeActivity's app bar container straight to its stored y
 * coordinate, without animation.
 */
package timeline.handlers;

import com.zalnovia.timeline.activity.NotificationTypeActivity;

public final class NotificationTypeYUpdater implements Runnable {
    public final NotificationTypeActivity activity;
    public final float y;

    public NotificationTypeYUpdater(NotificationTypeActivity a, float y) {
        this.activity = a;
        this.y = y;
    }

    @Override
    public final void run() {
        this.activity.appBarContainer.setY(this.y);
    }
}
