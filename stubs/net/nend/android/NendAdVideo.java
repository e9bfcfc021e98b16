// Stand-in for nend's video ad base (net.nend.android.NendAdVideo). No nend server is reached, so a
// load is never answered and nothing fills; the last video asked to load and its listener are kept,
// so a test can answer it through that listener.
package net.nend.android;

import android.app.Activity;
import android.content.Context;

public abstract class NendAdVideo {
    public static NendAdVideo lastLoad;

    protected final Context context;
    protected final int spotId;
    protected final String apiKey;
    private String mediationName;
    private NendAdUserFeature userFeature;
    public NendAdVideoListener listener;

    protected NendAdVideo(Context context, int spotId, String apiKey) {
        this.context = context;
        this.spotId = spotId;
        this.apiKey = apiKey;
    }

    /**
     * Always false, unlike nend, where it turns true once an ad loads.
     */
    public boolean isLoaded() {
        return false;
    }

    public void loadAd() {
        lastLoad = this;
    }

    public void showAd(Activity activity) {
    }

    public void releaseAd() {
        listener = null;
    }

    public void setMediationName(String name) {
        mediationName = name;
    }

    public void setUserFeature(NendAdUserFeature feature) {
        userFeature = feature;
    }
}
