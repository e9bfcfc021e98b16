// Stand-in for the Adfurikun SDK's base of its banner ad-network workers: the members the workers
// call. The SDK's banner entry class, which would own a worker and pass its notices on, is not
// rebuilt (the project uses none), so here the notices are only logged.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class BannerWorker {
    private Activity activity;
    private Bundle extras;
    private AdfurikunBannerAdInfo bannerAdInfo;
    protected boolean mIsTestMode = false;
    protected boolean loading = false;

    /** What the owner gives: its activity and the network's settings. */
    public void init(Activity activity, Bundle extras) {
        this.activity = activity;
        this.extras = extras;
        initWorker();
    }

    public Activity currentActivity() {
        return activity;
    }

    public Bundle getExtras() {
        return extras;
    }

    public String workerName() {
        return getAdNetworkName() + "(" + getAdNetworkKey() + ")";
    }

    public abstract String getAdNetworkKey();

    public abstract String getAdNetworkName();

    public abstract boolean isProvideTestMode();

    public abstract boolean isPrepared();

    public abstract boolean isEnable();

    /** The network can be used when its SDK's class is there. */
    public boolean isEnable(String adNetworkKey, String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            LogUtil.debug_e("adfurikun", adNetworkKey + ": " + className + " is missing");
            return false;
        }
    }

    protected abstract void initWorker();

    public View getNativeAdView() {
        return null;
    }

    public void preload() {
    }

    public void play() {
    }

    public void destroy() {
        bannerAdInfo = null;
    }

    private void notice(String name) {
        LogUtil.debug("adfurikun", workerName() + ": " + name);
    }

    public void notifyBannerLoaded(AdfurikunBannerAdInfo info) {
        bannerAdInfo = info;
        notice("notifyBannerLoaded");
    }

    public void notifyError(AdfurikunMovieError error, String adNetworkKey) {
        notice("notifyError " + error.errorType + " " + adNetworkKey);
    }

    public void notifyClick() {
        notice("notifyClick");
    }

    public void notifyMovieStart() {
        notice("notifyMovieStart");
    }

    public void notifyMovieFinish(boolean isRewarded) {
        notice("notifyMovieFinish " + isRewarded);
    }
}
