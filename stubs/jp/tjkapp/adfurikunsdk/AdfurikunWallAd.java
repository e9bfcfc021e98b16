// Stand-in for the Adfurikun SDK's app wall (legacy API), as the game's AdController2 calls it. No
// Adfurikun server is reached, so no wall is ever shown.
package jp.tjkapp.adfurikunsdk;

import android.app.Activity;

public class AdfurikunWallAd {
    public static void initializeWallAdSetting(Activity activity, String appKey) {
    }

    public static void showWallAd(Activity activity, OnAdfurikunWallAdFinishListener listener) {
    }

    public static void adfurikunWallAdFinalizeAll() {
    }
}
