/*
 * Click listener that calls AppTabFragment.searchFor with the adapter's tab and the detail
 * captured at construction, so each row searches for its own detail text.
 */
package timeline.handlers;

import android.view.View;

public final class ItemDetailClickListener implements View.OnClickListener {
    public final AppTabFragment.NotificationListAdapter adapter;
    public final String detail;

    public ItemDetailClickListener(AppTabFragment.NotificationListAdapter notificationListAdapter, String detail) {
        this.adapter = notificationListAdapter;
        this.detail = detail;
    }

    public final void onClick(View view) {
        AppTabFragment.searchFor(this.adapter.appTab, this.detail);
    }
}
