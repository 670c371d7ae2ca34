package timeline.handlers;

import android.app.Activity;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;

import app.timeline.TimelineEvent;
import com.zalnovia.timeline.TimelineApplication;

public final class SwipeDeleteClickListener implements View.OnClickListener {
    public final AppTabFragment.NotificationListAdapter adapter;
    public final ImageButton button;
    public final AppTabFragment.NotificationListAdapter.ViewHolder holder;
    public final int position;
    public final TimelineEvent event;

    public SwipeDeleteClickListener(AppTabFragment.NotificationListAdapter notificationListAdapter, ImageButton imageButton, AppTabFragment.NotificationListAdapter.ViewHolder viewHolder, int position) {
        this.adapter = notificationListAdapter;
        this.button = imageButton;
        this.holder = viewHolder;
        this.position = position;
        this.event = notificationListAdapter.appTab.items.get(position);
    }

    /**
     * Slides the row off to the left over 200 ms, then deletes the item bound to the row.
     */
    public final void onClick(View view) {
        this.button.setVisibility(View.GONE);
        // The background gets the foreground's height so the row keeps its size while the
        // foreground slides away.
        this.holder.background.setMinimumHeight(this.holder.foreground.getHeight());
        this.holder.background.setVisibility(View.VISIBLE);
        this.holder.foreground.animate().translationX(-this.holder.foreground.getWidth()).setDuration(200).withEndAction(new Runnable() {
            public final void run() {
                // The lock on items keeps removal and list rebuilds from interleaving.
                synchronized (adapter.appTab.items) {
                    // event was taken at bind time, so an earlier removal cannot make it name
                    // another entry. An event no longer in the list is not removed.
                    if (adapter.appTab.items.contains(event)) {
                        adapter.appTab.items.remove(event);
                        // The item leaves the in-memory list before it is deleted from storage,
                        // together with its saved picture (eventExtra).
                        TimelineApplication.getTimelineStore(adapter.context.getApplicationContext()).deleteEvent(event.eventExtra, event.id);
                    }
                    final Activity activity = adapter.appTab.getHostActivity();
                    // Without a host activity, the list is not rebuilt.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public final void run() {
                                synchronized (adapter.appTab.items) {
                                    // Keep the scroll position when the list is rebuilt
                                    if (adapter.appTab.keepScrollPosition) {
                                        Parcelable state = adapter.appTab.layoutManager.onSaveInstanceState();
                                        AppTabFragment.updateList(adapter.appTab);
                                        adapter.appTab.layoutManager.onRestoreInstanceState(state);
                                    } else {
                                        AppTabFragment.updateList(adapter.appTab);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
