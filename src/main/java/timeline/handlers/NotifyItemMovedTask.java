/*
 * UI-thread step of MoveItemTask. It tells the all tab's adapter that a row moved, using the
 * original adapter positions rather than the list indexes.
 */
package timeline.handlers;

import androidx.recyclerview.widget.RecyclerView;

public final class NotifyItemMovedTask implements Runnable {
    public final MoveItemTask moveItemTask;

    public NotifyItemMovedTask(MoveItemTask moveItemTask) {
        this.moveItemTask = moveItemTask;
    }

    @Override
    public final void run() {
        RecyclerView.Adapter adapter = this.moveItemTask.allTabFragment.adapter;
        // When the fragment has no adapter, nothing is notified.
        if (adapter != null) {
            adapter.notifyItemMoved(this.moveItemTask.fromPosition, this.moveItemTask.toPosition);
        }
    }
}
