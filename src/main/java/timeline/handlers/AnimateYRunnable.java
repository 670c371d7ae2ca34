/*
 * Runnable that, when run, sets the y position of the SavedNotificationsActivity's app bar
 * container to the stored value directly, through setY.
 */
package timeline.handlers;

import com.zalnovia.timeline.activity.SavedNotificationsActivity;

public final class AnimateYRunnable implements Runnable {
    public final SavedNotificationsActivity activity;
    public final float y;

    public AnimateYRunnable(SavedNotificationsActivity savedNotificationsActivity, float y) {
        this.activity = savedNotificationsActivity;
        this.y = y;
    }

    public final void run() {
        this.activity.appBarContainer.setY(this.y);
    }
}
