// Stand-in for Facebook Audience Network's interstitial (com.facebook.ads.InterstitialAd); see AdStandIn.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends AdStandIn<InterstitialAdListener> {
    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public void show() {
    }
}
