/*
 * Both touch paths check locked first. While it is true, the pager neither intercepts its
 * children's touches nor handles its own, so the superclass never sees the gesture.
 */
package com.zalnovia.timeline.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The tab pager of the main screen. While locked, swipes don't change the page.
 */
public class LockableViewPager extends ViewPager {
    /**
     * Read on every touch event, so a change applies from the next event onward.
     */
    public boolean locked = false;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !locked && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !locked && super.onTouchEvent(event);
    }
}
