// Stand-in for AppLovin's banner view (com.applovin.adview.AppLovinAdView): an empty view that never
// loads an ad and never calls its listener. A test may drive getAdLoadListener().
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;

public class AppLovinAdView extends FrameLayout {
    private AppLovinAdLoadListener adLoadListener;

    public AppLovinAdView(AppLovinAdSize size, Context context) {
        super(context);
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        adLoadListener = listener;
    }

    public AppLovinAdLoadListener getAdLoadListener() {
        return adLoadListener;
    }

    public void loadNextAd() {
    }

    public void destroy() {
    }
}
