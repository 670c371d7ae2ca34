/*
 * Opens SavedNotificationsActivity for the clicked category item, passing its key as PACKAGE_NAME
 * and its sub key as APP_LABEL.
 */
package timeline.handlers;

import android.content.Intent;
import android.view.View;

import com.zalnovia.timeline.activity.SavedNotificationsActivity;
import com.zalnovia.timeline.ui.NotificationCategoryItem;

public final class OpenSavedNotificationsListener implements View.OnClickListener {
    public final AllTabFragment.NotificationCategoryAdapter owner;
    public final NotificationCategoryItem item;

    public OpenSavedNotificationsListener(AllTabFragment.NotificationCategoryAdapter owner, NotificationCategoryItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        String key = this.item.getKey();
        String subKey = this.item.getSubKey();
        Intent intent = new Intent(this.owner.fragment.context, SavedNotificationsActivity.class);
        intent.putExtra("PACKAGE_NAME", key);
        intent.putExtra("APP_LABEL", subKey);
        // An empty SEARCH_WORD is passed, unlike the null that ExcludePackageDialogListener sends
        // to DeleteService.
        intent.putExtra("SEARCH_WORD", "");
        AllTabFragment fragment = this.owner.fragment;
        // The activity is launched through the fragment rather than through its context.
        fragment.startActivity(intent);
    }
}
