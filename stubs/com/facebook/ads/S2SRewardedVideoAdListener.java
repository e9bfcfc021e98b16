// Stand-in for Facebook Audience Network's server-to-server reward listener (com.facebook.ads.S2SRewardedVideoAdListener).
package com.facebook.ads;

public interface S2SRewardedVideoAdListener extends RewardedVideoAdListener {
    void onRewardServerSuccess();
    void onRewardServerFailed();
}
