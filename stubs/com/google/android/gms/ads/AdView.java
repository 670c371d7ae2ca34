// Stand-in for the Google Mobile Ads banner view (no ads SDK is served here): no network, no real ad;
// loadAd shows a plain placeholder of the banner's size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.GRAY);
        float density = getResources().getDisplayMetrics().density;
        int height = adSize != null && adSize.getHeight() > 0 ? adSize.getHeight() : 50;
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (height * density)));
    }

    public void pause() {
    }

    public void resume() {
    }
}
