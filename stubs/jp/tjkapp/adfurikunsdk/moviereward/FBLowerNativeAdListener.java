// Stand-in for the Adfurikun SDK's listener of its older-API Audience Network native ad wrapper:
// the network's ad listener.
package jp.tjkapp.adfurikunsdk.moviereward;

import com.facebook.ads.AdListener;

public interface FBLowerNativeAdListener extends AdListener {
}
