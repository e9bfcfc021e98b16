/*
 * Exercises BannerWorker_6001 against the Unity banners API. Setup captures the static listener
 * that preload registers on UnityBanners, and each test calls it as the SDK would, while a Mockito
 * spy records the base-class notifications. One test mocks the static SDK classes to check that a
 * preload made before the SDK is initialized loads the banner once the SDK reports ready.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.unity3d.services.banners.IUnityBannerListener;
import com.unity3d.services.banners.UnityBanners;
import com.unity3d.services.core.properties.SdkProperties;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerWorker_6001Test {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private BannerWorker_6001 worker;
    private IUnityBannerListener listener;

    /**
     * The game id and the placement id travel in the init extras. Preload must register the static
     * UnityBanners listener that every test drives.
     */
    @Before
    public void preload() {
        worker = spy(new BannerWorker_6001());
        Bundle extras = new Bundle();
        extras.putString("game_id", "game");
        extras.putString("placement_id", "banner");
        worker.init(activity, extras);
        worker.preload();
        listener = UnityBanners.listener;
        assertNotNull(listener);
    }

    @Test
    public void loadedBannerShowAndClickReachTheBaseAndDestroyDropsTheBanner() {
        View banner = new View(activity);
        // The callback's placement id matches the extras, so the worker keeps this view and
        // reports itself prepared.
        listener.onUnityBannerLoaded("banner", banner);
        verify(worker).notifyBannerLoaded(argThat(info -> "banner".equals(info.placementId)));
        assertSame(banner, worker.getNativeAdView());
        assertTrue(worker.isPrepared());

        // A banner show counts as a movie that starts and finishes at once, and the false passed
        // to notifyMovieFinish is checked exactly.
        listener.onUnityBannerShow("banner");
        verify(worker).notifyMovieStart();
        verify(worker).notifyMovieFinish(false);
        listener.onUnityBannerClick("banner");
        verify(worker).notifyClick();

        // The listener lives in a static field that outlives the worker, so destroy must clear it
        // as well as the view.
        worker.destroy();
        assertNull(UnityBanners.listener);
        assertNull(worker.getNativeAdView());
    }

    @Test
    public void aPreloadBeforeTheSdkIsUpLoadsTheBannerOnceItIsAndNotInTestMode() {
        assertFalse(worker.mIsTestMode); // the SDK's test mode is off
        // Mocking isInitialized to true and then advancing the main looper by 300 ms lets the
        // worker's later check find the SDK ready. The UnityBanners mock records the loadBanner
        // call instead of running it.
        try (MockedStatic<SdkProperties> sdk = mockStatic(SdkProperties.class);
                MockedStatic<UnityBanners> banners = mockStatic(UnityBanners.class)) {
            sdk.when(SdkProperties::isInitialized).thenReturn(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            banners.verify(() -> UnityBanners.loadBanner(activity, "banner"));
        }
    }

    @Test
    public void bannerErrorIsALoadFailure() {
        // The error callback carries no placement id. It must map to PLAYER_ITEM_LOAD_FAILURE
        // under key 6001 and leave the worker unprepared.
        listener.onUnityBannerError("no fill");
        verify(worker).notifyError(
                argThat(e -> e.errorType == AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE), eq("6001"));
        assertFalse(worker.isPrepared());
    }
}
