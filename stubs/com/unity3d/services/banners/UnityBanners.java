// Stand-in for Unity Ads' banners (com.unity3d.services.banners.UnityBanners). No Unity server is
// reached, so no banner ever arrives; the listener is kept, so a test can answer through it.
package com.unity3d.services.banners;

import android.app.Activity;

public class UnityBanners {
    public static IUnityBannerListener listener;

    public static void setBannerListener(IUnityBannerListener bannerListener) {
        listener = bannerListener;
    }

    public static void loadBanner(Activity activity, String placementId) {
    }

    public static void destroy() {
    }
}
