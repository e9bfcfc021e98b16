// Stand-in for Facebook Audience Network's global settings (com.facebook.ads.AdSettings).
package com.facebook.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdSettings {
    public enum TestAdType { VIDEO_HD_16_9_46S_APP_INSTALL }

    private static boolean videoAutoplay;
    private static boolean videoAutoplayOnMobile;
    private static TestAdType testAdType;
    private static final List<String> testDevices = new ArrayList<>();

    public static void setVideoAutoplay(boolean autoplay) {
        videoAutoplay = autoplay;
    }

    public static void setVideoAutoplayOnMobile(boolean autoplay) {
        videoAutoplayOnMobile = autoplay;
    }

    /** This device is no registered test device: no test device is registered with a stand-in. */
    public static boolean isTestMode(Context context) {
        return false;
    }

    public static void setTestAdType(TestAdType type) {
        testAdType = type;
    }

    public static void addTestDevice(String hash) {
        testDevices.add(hash);
    }
}
