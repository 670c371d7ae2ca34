/*
 * A RelativeLayout row that carries two plain string tags, a key and a sub key, next to its title,
 * sub-title and detail text views. The text setters and getDetail look up their TextView by id on
 * every call, so the inflated layout must contain views with the ids title, sub_title and detail.
 */
package com.zalnovia.timeline.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovia.timeline.R;

public class NotificationCategoryItem extends RelativeLayout {
    private String mKey = null;
    private String mSubKey = null;

    public NotificationCategoryItem(Context context) {
        super(context);
    }

    public NotificationCategoryItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationCategoryItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String getKey(){
        return(mKey);
    }
    public void setKey(String key){
        mKey = key;
    }
    public String getSubKey(){
        return(mSubKey);
    }
    public void setSubKey(String key){
        mSubKey = key;
    }
    /**
     * Looks up the child on each call rather than caching it. If the layout lacks R.id.title, the
     * call throws a NullPointerException.
     */
    public void setTitle(String title){
        TextView v = (TextView)this.findViewById(R.id.title);
        v.setText(title);
    }
    public void setSubTitle(String subTitle){
        TextView v = (TextView)this.findViewById(R.id.sub_title);
        v.setText(subTitle);
    }

    public void setDetail(String detail){
        TextView v = (TextView)this.findViewById(R.id.detail);
        v.setText(detail);
    }
    /**
     * Returns the detail view's current text as a plain String, including when it was never set.
     */
    public String getDetail(){
        TextView v = (TextView)this.findViewById(R.id.detail);
        return(v.getText().toString());
    }
}
