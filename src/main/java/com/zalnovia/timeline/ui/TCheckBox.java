package com.zalnovia.timeline.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box that carries a key, so one change listener can tell the rows apart.
 */
public class TCheckBox extends CheckBox {
    private String key;

    public TCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
