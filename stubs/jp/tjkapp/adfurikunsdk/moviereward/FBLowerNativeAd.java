// Stand-in for the Adfurikun SDK's wrapper of an Audience Network native ad (older API). It loads a
// com.facebook.ads.NativeAd with the given listener; the network stand-in never fills, so no ad view
// or video view is ever built.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

public class FBLowerNativeAd {
    private NativeAd nativeAd;
    private FBLowerNativeAdListener listener;
    private FBLowerMediaViewListener mediaViewListener;

    public void setNativeAdListener(FBLowerNativeAdListener listener) {
        this.listener = listener;
    }

    public void setMediaViewListener(FBLowerMediaViewListener listener) {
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
