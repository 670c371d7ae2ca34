package com.zalnovia.timeline.activity;

import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;

import app.timeline.TimelineEvent;
import app.timeline.TimelineStore;
import com.zalnovia.timeline.TimelineApplication;

/**
 * Delete button on a swiped row. It slides the row out, then removes the notification bound to the
 * row from both the list and the store.
 */
public final class SwipeDeleteClickListener implements View.OnClickListener {
    private final SavedNotificationsActivity.NotificationAdapter holder;

    private final ImageButton button;
    private final SavedNotificationsActivity.NotificationAdapter.NotificationViewHolder viewHolder;
    private final int position;
    private final TimelineEvent event;

    public SwipeDeleteClickListener(SavedNotificationsActivity.NotificationAdapter holder, ImageButton button, SavedNotificationsActivity.NotificationAdapter.NotificationViewHolder viewHolder, int position) {
        this.holder = holder;
        this.button = button;
        this.viewHolder = viewHolder;
        this.position = position;
        // The row's notification is kept, since the list may change before the slide-out ends.
        this.event = holder.activity.notifications.get(position);
    }

    @Override
    public void onClick(View v) {
        button.setVisibility(View.GONE);
        // The background takes the foreground's current height, so the row keeps its size once the
        // foreground slides away.
        viewHolder.background.setMinimumHeight(viewHolder.foreground.getHeight());
        viewHolder.background.setVisibility(View.VISIBLE);
        // Translating by minus the width moves the row fully off to the left over 200 ms. The
        // delete runs only when this ends.
        viewHolder.foreground
                .animate()
                .translationX(-viewHolder.foreground.getWidth())
                .setDuration(200)
                .withEndAction(
                        new Runnable() {

                            @Override
                            public void run() {
                                // The list stays locked across the removal and delete.
                                synchronized (holder.activity.notifications) {
                                    // If the row's notification has since left the list,
                                    // nothing is removed, but the list is still reloaded.
                                    if (holder.activity.notifications.remove(event)) {
                                        final TimelineStore db = TimelineApplication.getInstance(holder.activity.getApplicationContext());
                                        db.deleteEvent(event.eventExtra, event.id);
                                    }
                                    // The reload runs on the UI thread and takes the same lock as
                                    // the removal.
                                    holder.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            synchronized (holder.activity.notifications) {
                                                // With restoreScroll set, the layout manager state
                                                // is saved before bindAdapter and restored after it.
                                                if (holder.activity.restoreScroll) {
                                                    final Parcelable listView = holder.activity.layoutManager.onSaveInstanceState();
                                                    SavedNotificationsActivity.bindAdapter(holder.activity);
                                                    holder.activity.layoutManager.onRestoreInstanceState(listView);
                                                } else SavedNotificationsActivity.bindAdapter(holder.activity);
                                            }
                                        }
                                    });
                                }
                            }
                        })
                .start();
    }
}
