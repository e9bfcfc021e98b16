// Stand-in for Unity Ads' SDK state (com.unity3d.services.core.properties.SdkProperties).
package com.unity3d.services.core.properties;

public class SdkProperties {
    /** Initialisation needs Unity's server, which a stand-in never reaches, so it never completes. */
    public static boolean isInitialized() {
        return false;
    }
}
