/*
 * After the framework binds the standard preference row, the title found by android.R.id.title is
 * switched to multi-line. The summary keeps whatever the layout sets.
 */
package com.zalnovia.timeline.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Preference whose title wraps onto several lines instead of being cut off.
 */
public class MultiLinePreference extends Preference {

    public MultiLinePreference(Context context) {
        super(context);
    }

    public MultiLinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // A layout without that id leaves the title as it is instead of failing.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
