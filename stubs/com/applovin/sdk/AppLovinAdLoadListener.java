// Stand-in for AppLovin's load listener (com.applovin.sdk.AppLovinAdLoadListener). The stand-in SDK
// never calls it; a test may.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
