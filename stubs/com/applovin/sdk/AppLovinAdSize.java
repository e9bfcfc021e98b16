// Stand-in for AppLovin's ad sizes (com.applovin.sdk.AppLovinAdSize).
package com.applovin.sdk;

/**
 * These sizes carry no width, height or label, unlike AppLovin's.
 */
public final class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize();
    public static final AppLovinAdSize MREC = new AppLovinAdSize();
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
