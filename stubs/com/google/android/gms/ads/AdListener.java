// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads.AdListener). The stand-in
// ads never call it; a test may call it through the ad's getAdListener().
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
