/*
 * Drives NativeAdWorker_6016 through the Facebook NativeAd listener, with a Mockito spy checking
 * the base-class calls. Setup inits the worker with a placement id and preloads, then takes the ad
 * recorded in AdStandIn.lastLoad and confirms its placement. The tests call that ad's listener
 * directly for load, impression, click and error.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.ads.AdError;
import com.facebook.ads.AdStandIn;
import com.facebook.ads.NativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdWorker_6016Test {
    private NativeAdWorker_6016 worker;
    private NativeAd ad;

    @Before
    public void preload() {
        worker = spy(new NativeAdWorker_6016());
        Bundle options = new Bundle();
        options.putString("placement_id", "native");
        worker.init(Robolectric.buildActivity(Activity.class).setup().get(), options, 0);
        worker.preload();
        ad = (NativeAd) AdStandIn.lastLoad;
        assertEquals("native", ad.getPlacementId());
    }

    @Test
    public void loadImpressionAndClickReachTheBaseAndDestroyReleasesTheAd() {
        ad.listener.onAdLoaded(ad);
        // The info built on load must be the plain native kind, not the rectangle subclass, and
        // must hold the loaded ad object itself.
        verify(worker).setNativeAdInfo(argThat(info ->
                !(info instanceof AdfurikunRectangleAdInfo) && "native".equals(info.placementId) && info.parts.nativeAd == ad));
        // An impression is reported as a movie start.
        ad.listener.onLoggingImpression(ad);
        verify(worker).notifyMovieStart();
        ad.listener.onAdClicked(ad);
        verify(worker).notifyClick();

        worker.destroy();
        assertNull(ad.listener);
    }

    @Test
    public void loadErrorIsALoadFailureAndALoadError() {
        // The SDK code 1001 does not reach sendLoadFail, which gets 0, while the message passes
        // through. The load error is typed PLAYER_ITEM_PLAY_FAILURE, and no ad info is set.
        ad.listener.onError(ad, new AdError(1001, "No fill"));
        verify(worker).sendLoadFail("6016", 0, "No fill");
        verify(worker).notifyLoadError(
                argThat(e -> e.errorType == AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE), eq("6016"));
        verify(worker, never()).setNativeAdInfo(any());
    }
}
