// Stand-in for the Five ad SDK's entry class (com.five_corp.ad.FiveAd): one-time initialisation only.
package com.five_corp.ad;

import android.content.Context;

public class FiveAd {
    private static FiveAdConfig config;

    public static boolean isInitialized() {
        return config != null;
    }

    public static void initialize(Context context, FiveAdConfig config) {
        FiveAd.config = config;
    }
}
