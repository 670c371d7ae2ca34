/*
 * For a tab position in MainActivity, finds the matching fragment, clears its pendingQuery, and
 * refreshes it only when that query was not empty. The mapping depends on KeyShowLiveTab, which
 * defaults to true. With the live tab, 0 is live, 1 is all, and n ≥ 2 is app tab n − 2. Without
 * it, 0 is all and n ≥ 1 is app tab n − 1. A position past the last app tab, or a negative one,
 * matches nothing and changes nothing.
 */
package timeline.handlers;

import com.zalnovia.timeline.activity.MainActivity;

public final class SelectTabRunnable implements Runnable {
    public final MainActivity activity;
    public final int position;

    public SelectTabRunnable(MainActivity mainActivity, int position) {
        this.activity = mainActivity;
        this.position = position;
    }

    public final void run() {
        boolean showLiveTab = this.activity.preferences.getBoolean("KeyShowLiveTab", true);
        int tabIndex = 0;
        if (!showLiveTab) {
            int currentPosition = this.position;
            if (currentPosition == 0) {
                AllTabFragment allTabFragment = this.activity.allTabFragment;
                String query = allTabFragment.pendingQuery;
                // The query is cleared before the check, so a later run for the same tab finds it
                // empty unless it was set again.
                allTabFragment.pendingQuery = "";
                if (!query.isEmpty()) {
                    allTabFragment.refresh();
                    return;
                }
                return;
            }
            // Without the live tab, app tabs start right after the "all" tab
            int appTabIndex = currentPosition - 1;
            // Walks the app tabs counting up to the target; for example, position 3 gives
            // appTabIndex 2, the third app tab.
            for (AppTabFragment appTabFragment : this.activity.appTabs) {
                if (tabIndex == appTabIndex) {
                    String appQuery = appTabFragment.pendingQuery;
                    appTabFragment.pendingQuery = "";
                    if (!appQuery.isEmpty()) {
                        appTabFragment.refresh();
                        return;
                    }
                    return;
                }
                tabIndex++;
            }
        } else if (this.position == 0) {
            LiveTabFragment liveTabFragment = this.activity.liveTabFragment;
            String liveQuery = liveTabFragment.pendingQuery;
            liveTabFragment.pendingQuery = "";
            if (!liveQuery.isEmpty()) {
                liveTabFragment.refresh();
            }
        } else if (this.position != 1) {
            tabIndex = 0;
            // With the live tab, app tabs start after the live and "all" tabs
            for (AppTabFragment appTabFragment : this.activity.appTabs) {
                // For example, position 3 with the live tab selects app tab 1, the second app tab.
                if (tabIndex == this.position - 2) {
                    String appQuery = appTabFragment.pendingQuery;
                    appTabFragment.pendingQuery = "";
                    if (!appQuery.isEmpty()) {
                        appTabFragment.refresh();
                        return;
                    }
                    return;
                }
                tabIndex++;
            }
            return;
        } else {
            AllTabFragment allTabFragment = this.activity.allTabFragment;
            String allQuery = allTabFragment.pendingQuery;
            allTabFragment.pendingQuery = "";
            if (!allQuery.isEmpty()) {
                allTabFragment.refresh();
            }
        }
    }
}
