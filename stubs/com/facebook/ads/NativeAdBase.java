// Stand-in for Facebook Audience Network's native ad base (com.facebook.ads.NativeAdBase); see AdStandIn.
package com.facebook.ads;

import android.content.Context;

public abstract class NativeAdBase extends AdStandIn<AdListener> {
    protected NativeAdBase(Context context, String placementId) {
        super(context, placementId);
    }
}
