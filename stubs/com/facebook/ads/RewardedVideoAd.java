// Stand-in for Facebook Audience Network's rewarded video (com.facebook.ads.RewardedVideoAd); see AdStandIn.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends AdStandIn<RewardedVideoAdListener> {
    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public void show() {
    }
}
