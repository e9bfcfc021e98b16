// Stand-in for the Adfurikun SDK's wrapper of an Audience Network native banner ad. It loads a
// com.facebook.ads.NativeBannerAd with the given listener; the network stand-in never fills, so no
// ad view is ever built.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;

import com.facebook.ads.NativeBannerAd;

public class FBHighNativeBannerAd {
    private NativeBannerAd nativeBannerAd;
    private FBHighNativeAdListener listener;

    public void setNativeAdListener(FBHighNativeAdListener listener) {
        this.listener = listener;
    }

    public void load(Activity activity, String placementId) {
        nativeBannerAd = new NativeBannerAd(activity, placementId);
        nativeBannerAd.setAdListener(listener);
        nativeBannerAd.loadAd();
    }

    public boolean isLoaded() {
        return nativeBannerAd != null && nativeBannerAd.isAdLoaded();
    }

    public NativeBannerAd getNativeBannerAd() {
        return nativeBannerAd;
    }

    public View getNativeBannerAdView() {
        return null;
    }

    public void setup(Activity activity) {
    }

    public void changeNativeAdViewSize(Activity activity, int width, int height) {
    }

    public void release() {
        if (nativeBannerAd != null)
            nativeBannerAd.destroy();
        nativeBannerAd = null;
    }
}
