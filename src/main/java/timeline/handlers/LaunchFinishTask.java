/*
 * Runnable that closes the given LaunchActivity by calling finish() on it.
 */
package timeline.handlers;

import com.zalnovia.timeline.activity.LaunchActivity;

public final class LaunchFinishTask implements Runnable {
    public final LaunchActivity activity;
    public LaunchFinishTask(LaunchActivity a) { this.activity = a; }
    @Override
    public final void run() { this.activity.finish(); }
}
