// Not an Audience Network class: the common part of this stand-in's ads (RewardedVideoAd,
// InterstitialAd, NativeAdBase). No Audience Network server is reached, so a load is never answered
// and nothing fills; the last ad asked to load and its listener are kept, so a test can answer it
// through that listener.
package com.facebook.ads;

import android.content.Context;

public abstract class AdStandIn<L extends AdListener> implements Ad {
    public static AdStandIn<?> lastLoad;

    private final String placementId;
    public L listener;

    protected AdStandIn(Context context, String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(L listener) {
        this.listener = listener;
    }

    /**
     * Unlike Audience Network, stays false after onAdLoaded.
     */
    public boolean isAdLoaded() {
        return false;
    }

    public void loadAd() {
        lastLoad = this;
    }

    public void destroy() {
        listener = null;
    }
}
