// Stand-in for the Adfurikun SDK's wrapper of an Audience Network native ad (newer API). It loads a
// com.facebook.ads.NativeAd with the given listener; the network stand-in never fills, so no ad view
// or video view is ever built.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

public class FBHighNativeAd {
    private NativeAd nativeAd;
    private FBHighNativeAdListener listener;
    private FBHighMediaViewListener mediaViewListener;

    public void setNativeAdListener(FBHighNativeAdListener listener) {
        this.listener = listener;
    }

    public void setMediaViewListener(FBHighMediaViewListener listener) {
        mediaViewListener = listener;
    }

    public void load(Activity activity, String placementId) {
        nativeAd = new NativeAd(activity, placementId);
        nativeAd.setAdListener(listener);
        nativeAd.loadAd();
    }

    public boolean isLoaded() {
        return nativeAd != null && nativeAd.isAdLoaded();
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public View getNativeAdView() {
        return null;
    }

    public MediaView getMediaView() {
        return null;
    }

    public void setup(Activity activity, int width, int height) {
    }

    public void changeNativeAdViewSize(int width, int height) {
    }

    public void changeMediaViewSize(int width, int height) {
    }

    public void release() {
        if (nativeAd != null)
            nativeAd.destroy();
        nativeAd = null;
    }
}
