// Stand-in for the Adfurikun SDK's Audience Network ad parts: the worker and its native ad.
package jp.tjkapp.adfurikunsdk.moviereward;

import com.facebook.ads.NativeAdBase;

public class FanParts {
    public final NativeAdWorker worker;
    public final NativeAdBase nativeAd;

    public FanParts(NativeAdWorker worker, NativeAdBase nativeAd) {
        this.worker = worker;
        this.nativeAd = nativeAd;
    }
}
