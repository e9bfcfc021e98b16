// Stand-in for AppLovin's ad service (com.applovin.sdk.AppLovinAdService): a load never fills and never
// calls back. The listener of the latest load is kept so that a test may drive it.
package com.applovin.sdk;

public class AppLovinAdService {
    private AppLovinAdLoadListener lastLoadListener;

    AppLovinAdService() {
    }

    public synchronized void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        lastLoadListener = listener;
    }

    public synchronized AppLovinAdLoadListener getLastLoadListener() {
        return lastLoadListener;
    }
}
