/*
 * ItemTouchHelper calls onMove during a drag and onSwiped after a swipe. Both pass adapter
 * positions to the listener, which must change its own data and adapter, because this class
 * changes neither. onChildDraw picks which view is moved on screen.
 */
package com.zalnovia.timeline.ui;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnovia.timeline.R;

/**
 * Drag and swipe for the tab lists. A swipe moves only the row's view_foreground, so its
 * view_background shows underneath; both gestures are handed to the listener.
 */
public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {
    private final RecyclerItemTouchHelperListener listener;

    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper that the move was accepted, even when the listener
        // ignores those positions.
        listener.onMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View foreground = viewHolder.itemView.findViewById(R.id.view_foreground);
        // The foreground-only path needs both a swipe and a row that has view_foreground. Drags,
        // and rows without that view, use the default drawing, which moves the whole item.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && foreground != null) {
            // The background is made visible before the foreground is drawn shifted by dX, so it
            // shows in the space the foreground leaves.
            viewHolder.itemView.findViewById(R.id.view_background).setVisibility(View.VISIBLE);
            getDefaultUIUtil().onDraw(c, recyclerView, foreground, dX, dY, actionState, isCurrentlyActive);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);

        void onMoved(int fromPosition, int toPosition);
    }
}
