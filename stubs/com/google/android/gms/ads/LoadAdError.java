// Stand-in for the Google Mobile Ads load error (no ads SDK is served here).
package com.google.android.gms.ads;

public class LoadAdError {
}
