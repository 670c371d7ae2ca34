/*
 * Click handler that starts the saved-notification search for the word captured when the listener
 * was built, launched from adapter.activity.
 */
package com.zalnovia.timeline.activity;

import android.view.View;

public final class FilterSavedNotificationsClickListener implements View.OnClickListener {
    private final SavedNotificationsActivity.NotificationAdapter adapter;
    private final String word;

    public FilterSavedNotificationsClickListener(SavedNotificationsActivity.NotificationAdapter adapter, String word) {
        this.adapter = adapter;
        this.word = word;
    }

    @Override
    public void onClick(View v) {
        SavedNotificationsActivity.startSearchActivity(adapter.activity, word);
    }
}
