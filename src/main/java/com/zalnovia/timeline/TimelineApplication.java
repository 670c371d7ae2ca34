/*
 * Callers reach the shared store through the static getter with any Context, because it casts the
 * application context to this class. The store is built and its database initialised only on the
 * first request, and every later call returns that same object.
 */
package com.zalnovia.timeline;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.zalnovia.timeline.billing.BillingClientLifecycle;

import app.sql.InterstitialAdLoader;
import app.timeline.TimelineStore;

/**
 * The manifest's application class. It owns the one TimelineStore over Timeline.db that the
 * screens and services share, the billing lifecycle, and the interstitial ad loaded at start.
 */
public class TimelineApplication extends Application {
    private TimelineStore timelineStore;

    public InterstitialAd interstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        // run() is called directly, so the loader starts its work on the main thread during
        // onCreate.
        new InterstitialAdLoader(this).run();
    }

    public static TimelineStore getTimelineStore(Context context) {
        TimelineApplication application = (TimelineApplication) context.getApplicationContext();
        // Locking on the application object makes the check and creation one step, so two threads
        // asking at once get the same store and initDb runs once.
        synchronized (application) {
            if (application.timelineStore == null) {
                application.timelineStore = new TimelineStore(application);
                application.timelineStore.initDb(null);
            }
            return application.timelineStore;
        }
    }

    public BillingClientLifecycle getBillingLifecycle() {
        // The static instance is rebuilt when it is missing or bound to another Application
        // object.
        if (BillingClientLifecycle.INSTANCE == null || BillingClientLifecycle.INSTANCE.application != this)
            BillingClientLifecycle.INSTANCE = new BillingClientLifecycle(this);
        return BillingClientLifecycle.INSTANCE;
    }
}
