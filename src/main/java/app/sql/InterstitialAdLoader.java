/*
 * Requests one interstitial ad for the application and stores the outcome in its shared
 * interstitialAd field: the loaded ad on success, null on failure. Loading is asynchronous, so run
 * returns at once and the field changes later from the callback.
 */
package app.sql;

import com.zalnovia.timeline.TimelineApplication;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class InterstitialAdLoader implements Runnable {
    public final TimelineApplication application;

    public InterstitialAdLoader(TimelineApplication application) {
        this.application = application;
    }

    @Override
    public final void run() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        InterstitialAd.load(application, "ca-app-pub-0000000000000000/0000000000", adRequestBuilder.build(), new InterstitialAdLoadCallback() {
            @Override
            public final void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                application.interstitialAd = null;
            }

            @Override
            public final void onAdLoaded(InterstitialAd interstitialAd) {
                // This replaces any ad already held in the field with the newly loaded one.
                application.interstitialAd = interstitialAd;
            }
        });
    }
}
