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
    private final SavedNotificationsActivity.NotificationAdapter adapter;

    private final ImageButton button;
    private final SavedNotificationsActivity.NotificationAdapter.NotificationViewHolder viewHolder;
    private final int position;
    private final TimelineEvent event;

    public SwipeDeleteClickListener(SavedNotificationsActivity.NotificationAdapter adapter, ImageButton button, SavedNotificationsActivity.NotificationAdapter.NotificationViewHolder viewHolder, int position) {
        this.adapter = adapter;
        this.button = button;
        this.viewHolder = viewHolder;
        this.position = position;
        // The row's notification is kept, since the list may change before the slide-out ends.
        this.event = adapter.activity.notifications.get(position);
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
                                synchronized (adapter.activity.notifications) {
                                    // If the row's notification has since left the list,
                                    // nothing is removed, but the list is still reloaded.
                                    if (adapter.activity.notifications.remove(event)) {
                                        final TimelineStore db = TimelineApplication.getTimelineStore(adapter.activity.getApplicationContext());
                                        db.deleteEvent(event.eventExtra, event.id);
                                    }
                                    // The reload runs on the UI thread and takes the same lock as
                                    // the removal.
                                    adapter.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            synchronized (adapter.activity.notifications) {
                                                // With restoreScroll set, the layout manager state
                                                // is saved before bindAdapter and restored after it.
                                                if (adapter.activity.restoreScroll) {
                                                    final Parcelable state = adapter.activity.layoutManager.onSaveInstanceState();
                                                    SavedNotificationsActivity.bindAdapter(adapter.activity);
                                                    adapter.activity.layoutManager.onRestoreInstanceState(state);
                                                } else SavedNotificationsActivity.bindAdapter(adapter.activity);
                                            }
                                        }
                                    });
                                }
                            }
                        })
                .start();
    }
}
