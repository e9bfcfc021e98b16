// Stand-in for AppLovin's interstitial (com.applovin.adview.AppLovinInterstitialAd): create() gives a
// dialog that shows nothing.
package com.applovin.adview;

import android.content.Context;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    private AppLovinInterstitialAd() {
    }

    public static AppLovinInterstitialAd create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAd();
    }

    public void showAndRender(AppLovinAd ad) {
    }
}
