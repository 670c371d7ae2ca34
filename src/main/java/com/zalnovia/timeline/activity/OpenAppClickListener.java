/*
 * Click handler that starts the stored intent for a saved notification's app and shows a short
 * snackbar on the clicked view when that fails.
 */
package com.zalnovia.timeline.activity;

import android.content.Intent;
import android.view.View;

import com.zalnovia.timeline.R;
import com.google.android.material.snackbar.Snackbar;

public final class OpenAppClickListener implements View.OnClickListener {
    private final SavedNotificationsActivity.NotificationAdapter adapter;
    private final Intent intent;

    public OpenAppClickListener(SavedNotificationsActivity.NotificationAdapter adapter, Intent intent) {
        this.adapter = adapter;
        this.intent = intent;
    }

    @Override
    public void onClick(View v) {
        boolean result;
        if (intent != null) {
            try {
                adapter.activity.startActivity(intent);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        } else result = false;
        // A null intent and any exception thrown by startActivity, such as no matching activity,
        // lead to the same snackbar.
        if (!result) {
            Snackbar.make(v, adapter.activity.getString(R.string.could_not_open_the_app), Snackbar.LENGTH_SHORT).show();
        }
    }
}
