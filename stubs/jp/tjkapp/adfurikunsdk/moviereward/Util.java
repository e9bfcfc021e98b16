// Stand-in for the Adfurikun SDK's helper class, as far as the workers call it.
package jp.tjkapp.adfurikunsdk.moviereward;

public class Util {
    /** The SDK's test mode is never switched on by the app. */
    public static boolean isTestMode() {
        return AdfurikunSdk.isTestMode();
    }

    /** The Audience Network stand-in in stubs/ has the newer API (NativeAdBase, NativeBannerAd). */
    public static boolean isFanLowerVersion() {
        return false;
    }
}
