package com.zalnovia.timeline;

import android.app.Application;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.zalnovia.timeline.billing.BillingClientLifecycle;

import app.sql.InterstitialAdLoader;

public class TimelineApplication extends Application {

    public InterstitialAd interstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        new InterstitialAdLoader(this).run();
    }

    public BillingClientLifecycle getBillingLifecycle() {
        if (BillingClientLifecycle.INSTANCE == null || BillingClientLifecycle.INSTANCE.application != this)
            BillingClientLifecycle.INSTANCE = new BillingClientLifecycle(this);
        return BillingClientLifecycle.INSTANCE;
    }
}
