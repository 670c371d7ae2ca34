/*
 * Observer that makes the given MainActivity show or hide its ad container whenever a non-null
 * value arrives; null values are ignored.
 */
package com.zalnovia.timeline.activity;

import androidx.lifecycle.Observer;

public final class AdVisibilityObserver implements Observer {

    public final MainActivity activity;

    public AdVisibilityObserver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object purchases) {
        if (purchases == null) {
            return;
        }

        activity.updateAdVisibility();
    }
}
