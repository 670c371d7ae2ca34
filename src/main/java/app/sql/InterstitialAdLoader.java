package app.sql;

import com.zalnovia.timeline.TimelineApplication;

import q3.j_2;

/**
 * Requests an interstitial ad and stores it on the application. A failed load sets
 * application.interstitialAd to null, so readers must null-check it.
 */
public final class InterstitialAdLoader implements Runnable {
    public final TimelineApplication application;

    public InterstitialAdLoader(TimelineApplication application) {
        this.application = application;
    }

    @Override
    public final void run() {
        q3.e_2.a_2 adRequestBuilder = new q3.e_2.a_2();
        a4.a_2.b(application, "ca-app-pub-0000000000000000/0000000000", new q3.e_2(adRequestBuilder), new a4.b_2() {
            @Override
            public final void f(j_2 loadAdError) {
                // Handle the error
                application.interstitialAd = null;
            }

            @Override
            public final void g(Object o) {
                a4.a_2 interstitialAd = (a4.a_2) o;
                application.interstitialAd = interstitialAd;
            }
        });
    }
}
