// Stand-in for the Adfurikun SDK's test-device information: no test device is registered here.
package jp.tjkapp.adfurikunsdk.moviereward;

public class TestModeInfo {
    public static String getFanHash() {
        return "";
    }
}
