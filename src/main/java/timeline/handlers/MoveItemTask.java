/*
 * Moves one row of the all tab's appStatistics list between two adapter positions, holding a lock
 * on that list. It saves the new listing order to the timeline store and then posts a
 * NotifyItemMovedTask to the UI thread. Adapter positions are one higher than list indexes.
 */
package timeline.handlers;

import android.app.Activity;

import com.zalnovia.timeline.TimelineApplication;

import java.util.Collections;

public final class MoveItemTask implements Runnable {
    public final AllTabFragment allTabFragment;
    public final int fromPosition;
    public final int toPosition;

    public MoveItemTask(AllTabFragment allTabFragment, int fromPosition, int toPosition) {
        this.allTabFragment = allTabFragment;
        this.fromPosition = fromPosition;
        this.toPosition = toPosition;
    }

    @Override
    public final void run() {
        synchronized (this.allTabFragment.appStatistics) {
            // Positions become list indexes by subtracting one, so adapter position 1 is index 0.
            // The original positions are kept for the adapter notification.
            int from = this.fromPosition - 1;
            int to = this.toPosition - 1;
            // If either index is not below the size, the list and the store are left alone, but
            // the UI notification is still posted.
            if (this.allTabFragment.appStatistics.size() > from && this.allTabFragment.appStatistics.size() > to) {
                // Orders and package names are read before swapping, so they describe the rows at
                // the original indexes.
                int fromOrder = this.allTabFragment.appStatistics.get(from).listingOrder;
                int toOrder = this.allTabFragment.appStatistics.get(to).listingOrder;
                String fromPackage = this.allTabFragment.appStatistics.get(from).packageName;
                String toPackage = this.allTabFragment.appStatistics.get(to).packageName;
                int index;
                // Swapping neighbours shifts each row in between by one. For example, from 1 to 4
                // swaps (1,2), (2,3) and (3,4), leaving the moved row at 4 and the rows that were
                // at 2 to 4 at 1 to 3.
                if (from < to) {
                    for (index = from; index < to; ++index) {
                        Collections.swap(this.allTabFragment.appStatistics, index, index + 1);
                    }
                } else {
                    for (index = from; index > to; --index) {
                        Collections.swap(this.allTabFragment.appStatistics, index, index - 1);
                    }
                }

                // If either row has listingOrder 999999, the whole list's order is saved.
                // Otherwise only this move is stored, using both indexes and both package names.
                if (fromOrder == 999999 || toOrder == 999999) {
                    TimelineApplication.getTimelineStore(this.allTabFragment.context.getApplicationContext()).saveListingOrder(this.allTabFragment.appStatistics);
                } else {
                    TimelineApplication.getTimelineStore(this.allTabFragment.context.getApplicationContext()).moveListingOrder(from, to, fromPackage, toPackage);
                }
            }

            ((Activity) this.allTabFragment.context).runOnUiThread(new NotifyItemMovedTask(this));
        }
    }
}
