/*
 * Adds or removes a category item's package as a favorite, each with its own tab. If the item's
 * key is not yet in the favorites list, the app label is looked up through PackageManager. The key
 * is then saved to the favorites, an AppTabFragment is built for it and a matching tab is added to
 * the main activity's TabLayout, and then the pager and the tab labels are refreshed. If the key
 * is already a favorite, removal is handed to MainActivity.removePackage.
 */
package timeline.handlers;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import com.zalnovia.timeline.activity.MainActivity;
import com.zalnovia.timeline.ui.NotificationCategoryItem;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import app.sql.AppUtils;

public final class AddAppClickListener implements View.OnClickListener {
    public final AllTabFragment.NotificationCategoryAdapter owner;
    public final NotificationCategoryItem item;

    public AddAppClickListener(AllTabFragment.NotificationCategoryAdapter owner, NotificationCategoryItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        String key = this.item.getKey();
        // Membership is checked against the list loaded through the owning fragment's preferences,
        // and the item's key is used as the package name throughout.
        ArrayList favorites = AppUtils.loadFavoritePackages(this.owner.fragment.preferences);
        if (!favorites.contains(key)) {
            MainActivity activity = (MainActivity) this.owner.context;
            String label = null;

            try {
                PackageManager pm = activity.getPackageManager();
                // getApplicationInfo throws when no installed package has this name. The catch
                // then leaves label null, so nothing is saved and no tab is added; only a toast is
                // shown.
                ApplicationInfo ai = pm.getApplicationInfo(key, 0);
                label = pm.getApplicationLabel(ai).toString();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "Failed to read app info.", Toast.LENGTH_SHORT).show();
            }

            if (label != null) {
                activity.suppressTabReset = true;
                // The key, the new fragment in appTabs and the new tab are each appended at the
                // end. Their positions therefore stay in step, as long as they matched before.
                ArrayList favs = AppUtils.loadFavoritePackages(activity.preferences);
                favs.add(key);
                AppUtils.saveFavoritePackages(activity.preferences, favs);

                AppTabFragment appFragment = new AppTabFragment();
                appFragment.packageName = key;
                appFragment.label = label;
                appFragment.activity = activity;
                appFragment.listener = activity;
                activity.appTabs.add(appFragment);

                TabLayout tabLayout = activity.tabLayout;
                TabLayout.Tab newTab = tabLayout.newTab();
                newTab.setText(label);
                // The second argument of addTab selects the tab. With 0 tabs the new one is added
                // and selected; with 3 tabs it is added without changing the selection.
                boolean empty = tabLayout.getTabCount() == 0;
                tabLayout.addTab(newTab, empty);

                // The pager is notified only after both appTabs and the tab layout hold the new
                // entry.
                activity.pagerAdapter.notifyDataSetChanged();
                activity.updateTabLabels();
            }
        } else {
            ((MainActivity) this.owner.context).removePackage(key);
        }
    }
}
