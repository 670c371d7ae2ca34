package com.zalnovia.timeline.activity;

import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;

import app.timeline.TimelineEvent;
import app.timeline.TimelineStore;
import com.zalnovia.timeline.TimelineApplication;

/**
 * Delete button on a swiped row. It slides the row out, then removes the notification at the
 * captured position from both the list and the store.
 */
public final class SwipeDeleteClickListener implements View.OnClickListener {
    private final SavedNotificationsActivity.NotificationAdapter holder;

    private final ImageButton button;
    private final SavedNotificationsActivity.NotificationAdapter.NotificationViewHolder viewHolder;
    private final int position;

    public SwipeDeleteClickListener(SavedNotificationsActivity.NotificationAdapter holder, ImageButton button, SavedNotificationsActivity.NotificationAdapter.NotificationViewHolder viewHolder, int position) {
        this.holder = holder;
        this.button = button;
        this.viewHolder = viewHolder;
        this.position = position;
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
                                // The list stays locked across the bounds check, lookup, removal
                                // and delete, so the index cannot shift between them.
                                synchronized (holder.activity.notifications) {
                                    // position was fixed when the listener was built. If the list
                                    // has since shrunk to that size or below, nothing is removed,
                                    // but the list is still reloaded.
                                    if (holder.activity.notifications.size() > position) {
                                        // The event is read before removal, so its id and
                                        // eventExtra remain available for the database delete.
                                        final TimelineEvent event = holder.activity.notifications.get(position);
                                        holder.activity.notifications.remove(position);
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
