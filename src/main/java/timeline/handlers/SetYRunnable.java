/*
 * Runnable that, when run, sets the SavedNotificationsActivity's app bar container to the stored y
 * position through setY.
 */
package timeline.handlers;

import com.zalnovia.timeline.activity.SavedNotificationsActivity;

public final class SetYRunnable implements Runnable {
    public final SavedNotificationsActivity activity;
    public final float y;

    public SetYRunnable(SavedNotificationsActivity savedNotificationsActivity, float y) {
        this.activity = savedNotificationsActivity;
        this.y = y;
    }

    public final void run() {
        this.activity.appBarContainer.setY(this.y);
    }
}
