// Stand-in for the Adfurikun SDK's entry class: its test-mode switch, its sound and gender settings
// and its main-thread timer.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Handler;
import android.os.Looper;

public class AdfurikunSdk {
    public enum Sound { ENABLE, DISABLE }

    public enum Gender { MALE, FEMALE }

    private static AdfurikunSdk instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized AdfurikunSdk getInstance() {
        if (instance == null)
            instance = new AdfurikunSdk();
        return instance;
    }

    /** The SDK's test mode is never switched on by the app. */
    public static boolean isTestMode() {
        return false;
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
