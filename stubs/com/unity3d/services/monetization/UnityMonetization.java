// Stand-in for Unity Ads' monetization entry (com.unity3d.services.monetization.UnityMonetization).
// Initialisation needs Unity's server, so it never completes here; the listener is kept.
package com.unity3d.services.monetization;

import android.app.Activity;

public class UnityMonetization {
    public enum PlacementContentState { READY, NOT_AVAILABLE }

    private static IUnityMonetizationListener listener;

    public static void setListener(IUnityMonetizationListener monetizationListener) {
        listener = monetizationListener;
    }

    public static void initialize(Activity activity, String gameId, IUnityMonetizationListener monetizationListener,
            boolean testMode) {
        listener = monetizationListener;
    }
}
