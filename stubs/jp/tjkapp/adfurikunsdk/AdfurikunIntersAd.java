// Stand-in for the Adfurikun SDK's interstitial (legacy API), as the game's AdController2 calls it.
// No Adfurikun server is reached, so no interstitial ever finishes loading.
package jp.tjkapp.adfurikunsdk;

import android.app.Activity;

public class AdfurikunIntersAd {
    public static void addIntersAdSetting(Activity activity, String appKey, String title, int frequency, int max,
            String positiveLabel, String customCloseLabel) {
    }

    public static boolean isLoadFinished(int index) {
        return false;
    }

    public static void showIntersAd(Activity activity, int index, OnAdfurikunIntersAdFinishListener listener) {
    }

    public static void adfurikunIntersAdFinalizeAll() {
    }
}
