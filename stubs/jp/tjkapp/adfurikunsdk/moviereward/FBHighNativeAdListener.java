// Stand-in for the Adfurikun SDK's listener of its newer-API Audience Network native ad wrapper:
// the network's ad listener, plus media download.
package jp.tjkapp.adfurikunsdk.moviereward;

import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;

public interface FBHighNativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
