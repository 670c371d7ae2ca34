/*
 * Applies one page-load result on the UI thread. It replaces or extends the activity's
 * notifications list, resets the title, refreshes or creates the adapter through setupAdapter, and
 * then schedules a ScrollCheckRunnable on the recycler view.
 */
package com.zalnovia.timeline.activity;

import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.zalnovia.timeline.R;

import java.util.ArrayList;

public class LoadResultRunnable implements Runnable {
    public final LoadNotificationsTask task;
    public final ArrayList results;

    public LoadResultRunnable(LoadNotificationsTask loadNotificationsTask, ArrayList results) {
        this.task = loadNotificationsTask;
        this.results = results;
    }

    @Override
    public void run() {
        synchronized (task.activity.notifications) {
            // A load that starts at page 0, from reload or a store change, replaces the list; a
            // later page is appended.
            if (task.startPage == NotificationTypeActivity.DEFAULT_ZERO) {
                task.activity.notifications.clear();
            }

            String title = task.activity.appLabel;
            TextView title_text = task.activity.findViewById(R.id.title_text);
            title_text.setText(title);

            if (results.size() > NotificationTypeActivity.DEFAULT_ZERO) {
                task.activity.notifications.addAll(results);

                // The layout manager's state is saved before the adapter refresh and restored
                // after it, so adding rows keeps the current scroll position.
                if (task.activity.restoreScroll) {
                    Parcelable state = task.activity.layoutManager.onSaveInstanceState();
                    NotificationTypeActivity.setupAdapter(task.activity);

                    task.activity.layoutManager.onRestoreInstanceState(state);
                } else {
                    NotificationTypeActivity.setupAdapter(task.activity);
                }
            } else {
                NotificationTypeActivity.setupAdapter(task.activity);
            }

            // Posted to run after the refresh has been laid out, so the check sees the updated
            // list and first visible item.
            task.activity.recyclerView.post(new ScrollCheckRunnable(this));

            // The floating menu is shown after every load.
            task.activity.floatingActionsMenu.setVisibility(View.VISIBLE);
        }
    }
}
