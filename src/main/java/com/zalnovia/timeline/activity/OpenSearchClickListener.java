/*
 * Click handler that opens SavedNotificationsActivity filtered to the clicked category.
 */
package com.zalnovia.timeline.activity;

import android.content.Intent;
import android.view.View;

import com.zalnovia.timeline.ui.NotificationCategoryItem;

public final class OpenSearchClickListener implements View.OnClickListener {
    private final NotificationTypeActivity.NotificationAdapter adapter;
    private final NotificationCategoryItem item;

    public OpenSearchClickListener(NotificationTypeActivity.NotificationAdapter adapter, NotificationCategoryItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(adapter.activity, SavedNotificationsActivity.class);
        intent.putExtra("PACKAGE_NAME", adapter.packageName);
        intent.putExtra("APP_LABEL", adapter.activity.appLabel);
        // The item's key becomes the search word, and START_WITH set to true is passed along with
        // the adapter's package name and the activity's app label.
        intent.putExtra("SEARCH_WORD", item.getKey());
        intent.putExtra("START_WITH", true);
        adapter.activity.startActivity(intent);
    }
}
