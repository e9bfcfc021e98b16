// Stand-in for Tapjoy's public API (com.tapjoy.Tapjoy): it never connects, fetches or shows anything and
// calls no listener. The latest connect and currency-balance listeners are kept so that a test may
// drive them; placements keep their own (TJPlacement.getListener()).
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import java.util.Hashtable;

public class Tapjoy {
    private static TJConnectListener connectListener;
    private static TJGetCurrencyBalanceListener currencyBalanceListener;

    private Tapjoy() {
    }

    public static synchronized void connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        connectListener = listener;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(listener);
    }

    public static void setDebugEnabled(boolean enable) {
    }

    public static synchronized void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        currencyBalanceListener = listener;
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static synchronized TJConnectListener getConnectListener() {
        return connectListener;
    }

    public static synchronized TJGetCurrencyBalanceListener getCurrencyBalanceListener() {
        return currencyBalanceListener;
    }
}
