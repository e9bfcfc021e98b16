// Stand-in for the Adfurikun SDK's log helper: writes to Android's log.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.util.Log;

public class LogUtil {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug_e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void detail(String tag, String message) {
        Log.v(tag, message);
    }
}
