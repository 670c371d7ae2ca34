/*
 * Completes the target's result task with the event's data when the status code is 3, 4 or 5, then
 * notifies the task's listeners; any other code returns false and changes nothing.
 */
package app.status;

import events.StatusEvent;
import tasks.ResultSource;
import tasks.ResultTask;

public final class StatusSetter implements StatusListener {
    public final ResultSource<String> target;

    public StatusSetter(ResultSource<String> target) {
        this.target = target;
    }

    @Override
    public final boolean onStatusChanged(StatusEvent status) {
        if (status.getStatus() == 3 || status.getStatus() == 4 || status.getStatus() == 5) {
            String json = status.data;
            ResultTask<String> task = target.task;
            // Complete the task only once
            synchronized (task.lock) {
                if (task.complete)
                    return true;
                task.complete = true;
                task.result = json;
            }
            // Listeners are flushed after the lock is released, so their code never runs while
            // holding it.
            task.listeners.flush(task);
            return true;
        }
        return false;
    }

    @Override
    public final void onDone() {
        // Nothing to do
    }
}
