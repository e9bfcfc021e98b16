/*
 * Checks that AdNetworkWorker_6008 turns the ad SDK's reward-video listener callbacks into calls
 * on its base class. The worker is a Mockito spy so that those calls can be verified. @Before sets
 * the app and slot ids, inits the worker on a started activity, preloads it and picks up the ad
 * object that the load created. Start and view-through are reported only after play(), close
 * reports success and loads the next ad, and an error reports a failed load and a failed prepare.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import android.app.Activity;
import android.os.Bundle;

import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdListener;
import com.five_corp.ad.FiveAdStandIn;
import com.five_corp.ad.FiveAdVideoReward;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdNetworkWorker_6008Test {
    private AdNetworkWorker_6008 worker;
    private FiveAdStandIn ad;

    @Before
    public void loadReward() {
        // A spy keeps the real code running while it records calls for verify.
        worker = spy(new AdNetworkWorker_6008());
        Bundle extra = new Bundle();
        extra.putString("app_id", "app");
        extra.putString("slot_id", "slot");
        worker.setExtra(extra);
        worker.init(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(FiveAd.isInitialized());
        worker.preload();
        // lastLoad holds the most recently loaded ad, the one whose listener this worker set.
        ad = FiveAdStandIn.lastLoad;
        assertTrue(ad instanceof FiveAdVideoReward);
        assertEquals("slot", ad.getSlotId());
    }

    @Test
    public void loadPlayAndCloseReachTheBase() {
        // A common of 1 sets the load mode that makes close start the next load.
        worker.setCommon(new AdNetworkWorkerCommon(1));
        ad.listener.onFiveAdLoad(ad);
        verify(worker).prepareSucceeded();
        assertFalse(worker.isPrepared()); // the stand-in never fills

        ad.listener.onFiveAdStart(ad); // no play on: nothing to report
        verify(worker, never()).notifyStartedPlaying();
        worker.play();
        ad.listener.onFiveAdStart(ad);
        ad.listener.onFiveAdViewThrough(ad);
        verify(worker).notifyStartedPlaying();
        verify(worker).notifyCompletedPlaying();

        ad.listener.onFiveAdClose(ad);
        verify(worker).playSucceeded();
        verify(worker).notifyClosedPlaying();
        // The next load replaces lastLoad with a new ad object.
        assertNotSame("mLoadMode 1 loads the next ad on close", ad, FiveAdStandIn.lastLoad);
    }

    @Test
    public void loadErrorIsALoadFailureAndAFailedPrepare() {
        ad.listener.onFiveAdError(ad, FiveAdListener.ErrorCode.NO_AD);
        // NO_AD is sent with the network key 6008, error code 0 and the error code's name.
        verify(worker).sendLoadFail("6008", 0, "NO_AD");
        verify(worker).prepareFailed();
        verify(worker, never()).prepareSucceeded();
    }
}
