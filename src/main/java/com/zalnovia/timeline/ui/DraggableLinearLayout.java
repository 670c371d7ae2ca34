package com.zalnovia.timeline.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Vertical LinearLayout whose draggable children follow the finger on their drag handle. A child
 * dragged past the middle of its draggable neighbour swaps places with it, and the swap listener
 * is told both positions.
 */
public class DraggableLinearLayout extends LinearLayout {

    public interface DragListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    /**
     * Marks the child at its key index as draggable.
     */
    public static class DraggableItem {
    }

    public final SparseArray<DraggableItem> draggableItems = new SparseArray<>();
    private DragListener swapListener;
    private ScrollView containerScrollView;

    public DraggableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnViewSwapListener(DragListener listener) {
        swapListener = listener;
    }

    /**
     * The scroll view holding this layout; it is kept from scrolling while a child is dragged.
     */
    public void setContainerScrollView(ScrollView scrollView) {
        containerScrollView = scrollView;
    }

    public class DragTouchListener implements View.OnTouchListener {
        private final View child;
        private float lastY;

        public DragTouchListener(View child) {
            this.child = child;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = event.getRawY();
                    if (containerScrollView != null) {
                        containerScrollView.requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    child.setTranslationY(child.getTranslationY() + event.getRawY() - lastY);
                    lastY = event.getRawY();
                    swapIfPassed(child);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    child.setTranslationY(0);
                    if (containerScrollView != null) {
                        containerScrollView.requestDisallowInterceptTouchEvent(false);
                    }
                    return true;
            }
            return false;
        }
    }

    private void swapIfPassed(View child) {
        int position = indexOfChild(child);
        float center = child.getTop() + child.getTranslationY() + child.getHeight() / 2f;
        int target = -1;
        if (position > 0 && draggableItems.get(position - 1) != null) {
            View above = getChildAt(position - 1);
            if (center < above.getTop() + above.getHeight() / 2f) {
                target = position - 1;
            }
        }
        if (target < 0 && position < getChildCount() - 1 && draggableItems.get(position + 1) != null) {
            View below = getChildAt(position + 1);
            if (center > below.getTop() + below.getHeight() / 2f) {
                target = position + 1;
            }
        }
        if (target < 0) {
            return;
        }
        View other = getChildAt(target);
        // The child keeps its place under the finger: its new top is the neighbour's old top when
        // moving up, or its own top plus the neighbour's height when moving down.
        int newTop = target < position ? other.getTop() : child.getTop() + other.getHeight();
        child.setTranslationY(child.getTranslationY() + child.getTop() - newTop);
        removeViewAt(position);
        addView(child, target);
        if (swapListener != null) {
            swapListener.onSwap(child, position, other, target);
        }
    }
}
