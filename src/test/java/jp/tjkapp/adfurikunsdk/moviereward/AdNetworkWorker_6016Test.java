/*
 * Drives AdNetworkWorker_6016 through the Facebook ad listener callbacks and uses a Mockito spy to
 * check which base-class notifications each callback produces. The preload helper sets a placement
 * and starts a load. Each test then takes the ad recorded in AdStandIn.lastLoad and calls its
 * listener directly, so the test fixes the order of the callbacks.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.ads.AdError;
import com.facebook.ads.AdStandIn;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.RewardedVideoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdNetworkWorker_6016Test {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The order is needed: extras and the interstitial flag go in before init, and init before
     * preload, which creates the ad the tests read back.
     */
    private AdNetworkWorker_6016 preload(boolean interstitial) {
        AdNetworkWorker_6016 worker = spy(new AdNetworkWorker_6016());
        Bundle extra = new Bundle();
        extra.putString("placement_id", "placement");
        worker.setExtra(extra);
        worker.setInterstitial(interstitial);
        worker.init(activity);
        worker.preload();
        return worker;
    }

    @Test
    public void rewardedLoadPlayAndCloseReachTheBaseAndDestroyReleasesTheAd() {
        AdNetworkWorker_6016 worker = preload(false);
        RewardedVideoAd ad = (RewardedVideoAd) AdStandIn.lastLoad;
        // Only the failure is checked here; the next onAdLoaded, with the worker's own ad, must
        // still finish the load.
        ad.listener.onAdLoaded(new RewardedVideoAd(activity, "other"));
        verify(worker).notifyLoadFail(); // another placement's ad is not adopted
        ad.listener.onAdLoaded(ad);
        verify(worker).notifyLoadFinish();

        worker.play();
        ad.listener.onLoggingImpression(ad);
        verify(worker).notifyImpression();
        // Completion must set the reward before close, and close must produce both notifyClosed
        // and notifyFinish.
        ad.listener.onRewardedVideoCompleted();
        verify(worker).notifyPlayEnd();
        assertTrue(worker.getRewarded());
        ad.listener.onRewardedVideoClosed();
        verify(worker).notifyClosed();
        verify(worker).notifyFinish();

        // A null listener after destroy means later SDK callbacks have nothing to reach.
        worker.destroy();
        assertNull(ad.listener);
    }

    @Test
    public void interstitialLoadErrorReachesTheBaseAndEndsTheLoad() {
        AdNetworkWorker_6016 worker = preload(true);
        InterstitialAd ad = (InterstitialAd) AdStandIn.lastLoad;
        // A second preload while a load is pending must not create a new ad.
        worker.preload();
        assertSame("one load at a time", ad, AdStandIn.lastLoad);

        ad.listener.onError(ad, new AdError(1001, "No fill"));
        verify(worker).notifyError("6016", 1001, "No fill");
        // After onError the load is over, so this preload creates a fresh ad.
        worker.preload();
        assertNotSame(ad, AdStandIn.lastLoad);
    }
}
