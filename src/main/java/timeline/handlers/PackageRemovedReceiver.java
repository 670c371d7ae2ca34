/*
 * Handles the end of a delete started from the all tab. For a single package, it removes the first
 * AppStatistic with that name from appStatistics under that list's lock. It then reloads the
 * counts for the current statistics mode and redraws, keeping the scroll position when
 * keepScrollPosition is set. For the all-packages name, it reloads everything instead. Either way
 * the deleting state ends and isDeleting is cleared.
 */
package timeline.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.zalnovia.timeline.TimelineApplication;

import java.util.Iterator;

import app.timeline.AppStatistic;

public final class PackageRemovedReceiver extends BroadcastReceiver {
    public final AllTabFragment fragment;
    public final String packageName;

    public PackageRemovedReceiver(AllTabFragment fragment, String packageName) {
        this.fragment = fragment;
        this.packageName = packageName;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // This special name makes the receiver reload everything instead of removing one row.
        if (!this.packageName.equals("_com.zalnovia.timeline.allpackages")) {
            synchronized (fragment.appStatistics) {
                Iterator<AppStatistic> iterator = this.fragment.appStatistics.iterator();

                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    AppStatistic statistic = iterator.next();
                    if (statistic.packageName.equals(this.packageName)) {
                        // Breaking right after the list's own remove keeps the iterator from being
                        // advanced after the list changed, which standard lists answer with
                        // ConcurrentModificationException.
                        this.fragment.appStatistics.remove(statistic);
                        break;
                    }
                }

                int[] counts = TimelineApplication.getTimelineStore(this.fragment.context.getApplicationContext()).loadCounts(this.fragment.statisticsMode);
                if (this.fragment.keepScrollPosition) {
                    // The layout manager's state is saved before the redraw and restored after it,
                    // so the list keeps its scroll position.
                    Parcelable state = this.fragment.layoutManager.onSaveInstanceState();
                    AllTabFragment.showStatistics(this.fragment, counts);
                    this.fragment.layoutManager.onRestoreInstanceState(state);
                } else {
                    AllTabFragment.showStatistics(this.fragment, counts);
                }
            }
        } else {
            this.fragment.reloadAll();
        }

        this.fragment.finishDeleting();
        this.fragment.isDeleting = false;
    }
}
