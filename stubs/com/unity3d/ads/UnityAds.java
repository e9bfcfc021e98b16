// Stand-in for Unity Ads' entry class (com.unity3d.ads.UnityAds), as far as the banner worker calls it.
package com.unity3d.ads;

public class UnityAds {
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }
}
