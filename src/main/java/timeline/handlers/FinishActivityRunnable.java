/*
 * Runnable that finishes the given SavedNotificationsActivity when run, so the finish can be
 * posted and run later.
 */
package timeline.handlers;

import com.zalnovia.timeline.activity.SavedNotificationsActivity;

public final class FinishActivityRunnable implements Runnable {
    public final SavedNotificationsActivity activity;

    public FinishActivityRunnable(SavedNotificationsActivity savedNotificationsActivity) {
        this.activity = savedNotificationsActivity;
    }

    public final void run() {
        this.activity.finish();
    }
}
