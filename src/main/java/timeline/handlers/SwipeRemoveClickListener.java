package timeline.handlers;

import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;

import app.sql.LiveNotificationManager;

/**
 * Remove button on a live entry. The row slides out to the left over 200 ms, then the entry leaves
 * the manager and the fragment's list and the list is redrawn.
 */
public final class SwipeRemoveClickListener implements View.OnClickListener {
    public final LiveTabFragment.RecyclerAdapter owner;
    public final ImageButton button;
    public final LiveTabFragment.RecyclerAdapter.ItemViewHolder holder;
    public final int position;
    public final LiveNotificationManager.NotificationEntry entry;

    public SwipeRemoveClickListener(LiveTabFragment.RecyclerAdapter adapter, ImageButton button, LiveTabFragment.RecyclerAdapter.ItemViewHolder holder, int position) {
        this.owner = adapter;
        this.button = button;
        this.holder = holder;
        this.position = position;
        this.entry = adapter.fragment.entries.get(position);
    }

    @Override
    public void onClick(View v) {
        // The background takes the row's height so it fills
        // the space while the foreground slides away.
        this.button.setVisibility(View.GONE);
        this.holder.backgroundView.setMinimumHeight(this.holder.foregroundView.getHeight());
        this.holder.backgroundView.setVisibility(View.VISIBLE);
        this.holder.foregroundView.animate().translationX(-this.holder.foregroundView.getWidth()).setDuration(200L).withEndAction(new Runnable() {
            @Override
            public final void run() {
                // entry was taken when the listener was built, so an earlier removal cannot make
                // it name another one. An entry no longer listed is not removed, but the list is
                // still redrawn.
                if (SwipeRemoveClickListener.this.owner.fragment.entries.contains(entry)) {
                    LiveTabFragment fragment = SwipeRemoveClickListener.this.owner.fragment;
                    LiveNotificationManager manager = fragment.liveNotificationManager;
                    // The entry is removed from the manager and from entries by identity.
                    // Lock the list and remove the entry
                    synchronized (manager.notifications) {
                        manager.notifications.remove(entry);
                        manager.notifyListeners();
                    }
                    SwipeRemoveClickListener.this.owner.fragment.entries.remove(entry);
                }

                LiveTabFragment fragment = SwipeRemoveClickListener.this.owner.fragment;
                // With keepScrollPosition, the Parcelable taken from layoutManager before
                // refreshList is handed back to it afterwards.
                if (fragment.keepScrollPosition) {
                    Parcelable state = fragment.layoutManager.onSaveInstanceState();
                    LiveTabFragment.refreshList(SwipeRemoveClickListener.this.owner.fragment);
                    SwipeRemoveClickListener.this.owner.fragment.layoutManager.onRestoreInstanceState(state);
                } else {
                    LiveTabFragment.refreshList(fragment);
                }
            }
        }).start();
    }
}
