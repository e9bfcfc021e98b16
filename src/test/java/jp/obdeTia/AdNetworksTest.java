package jp.obdeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdView;

import jp.tjkapp.adfurikunsdk.AdfurikunLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import studio.StudioServer;

/** The ad networks on stand-ins that never fill: the code's fallbacks, and ad removal. */
@RunWith(RobolectricTestRunner.class)
public class AdNetworksTest {
    private StartedApp started;

    @After
    public void stop() {
        // testMode is static, so it is reset to keep test ads out of other tests.
        AppConfig.testMode = false;
        if (started != null) {
            started.close();
        }
    }

    @Test
    public void withNothingLoadedTheCutinBannerAndEndAdFallBack() {
        started = StartedApp.start();
        AdController2 ads = (AdController2) started.app.adController;
        AppLovinAdService appLovin = AppLovinSdk.getInstance(started.activity).getAdService();
        // The listener is kept so that a new AppLovin load shows up as a different listener.
        AppLovinAdLoadListener before = appLovin.getLastLoadListener();
        // Every fifth game: AdMob has no interstitial loaded, so AppLovin is asked for one.
        for (int game = 1; game < 5; game++) {
            assertFalse(ads.countCutinGame());
        }
        // Only the fifth call counts as a cut-in game.
        assertTrue(ads.countCutinGame());
        // Lets the work posted by the cut-in run before the check.
        started.settle();
        assertNotSame(before, appLovin.getLastLoadListener());

        // The end ad has nothing to show: Back goes on to the normal exit dialog.
        assertFalse(ads.tryShowEndAd());

        // Two AdMob banner failures in a row give the slot to AppLovin.
        AppConfig.testMode = true;
        // The surface size is what creates and lays out the banners.
        started.app.renderer.onSurfaceChanged(null, 640, 960);
        BannerAd banner = ads.banners.get(0);
        for (int failure = 0; failure < 2; failure++) {
            // A house banner may come first; the network follows it.
            assertTrue(CrossPromotionTest.frames(started, () -> banner.adView instanceof AdView));
            ((AdView) banner.adView).getAdListener().onAdFailedToLoad(3);
        }
        assertTrue(CrossPromotionTest.frames(started, () -> banner.adView instanceof AppLovinAdView));
    }

    @Test
    public void aSecondTallBannerAtTheBottomEndsAtTheEdgeAndTakesTheClicks() {
        started = StartedApp.start();
        AdController2 ads = (AdController2) started.app.adController;
        started.app.renderer.onSurfaceChanged(null, 640, 960);
        ads.addBanner(1, 1, 1, 250, false); // centred, at the bottom, not the first layout
        BannerAd second = ads.banners.get(1);
        assertTrue(CrossPromotionTest.frames(started, () -> second.adView != null));
        // A bottom-aligned 250-high banner: its top is the scaled height minus 250, in pixels,
        // within 1. At height 960 and scale 1 that is 710.
        assertEquals((GameContext.scaledHeight - 250) * started.app.textRenderer.scale, second.adContainer.getY(), 1);
        // The click view is what lets this banner take the taps.
        assertNotNull(second.clickView);
    }

    @Test
    public void removalStopsAndHidesBannersAndIconsAndTheStoredFlagKeepsThemOff() {
        started = StartedApp.start();
        // Stored before the restart, so the next launch reads it.
        started.app.utils.writePrefInt("checkAGE", "age", 1);
        // The weight reply the restarted app fetches at startup.
        started.server.setData("adServerDataLoad.txt", "used~1~jishaAd~2~adMob~1~iconADFURI~1");
        started = started.restart();
        GameContext app = started.app;
        AdController2 ads = (AdController2) app.adController;
        // An icon key is needed, or layoutIcons places nothing.
        app.config.adfuriIconKey = "icon";
        app.renderer.onSurfaceChanged(null, 640, 960);
        BannerAd banner = ads.banners.get(0);
        // One rect {x, y, w, h} gives one icon placed.
        assertEquals(1, ads.layoutIcons(new float[][] {{10, 800, 60, 60}}, 1));
        started.settle();
        View icon = find(app.rootLayout);
        assertTrue(CrossPromotionTest.frames(started, () -> banner.adView != null));
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.VISIBLE, banner.adContainer.getVisibility());

        // The removal (as a purchase grants it): banners stop and go, icons hide and no new ones come.
        ads.setAdRemoved(true);
        started.settle();
        assertTrue(CrossPromotionTest.frames(started, () -> banner.adView == null));
        assertEquals(View.INVISIBLE, banner.adContainer.getVisibility());
        assertEquals(View.INVISIBLE, icon.getVisibility());
        // After removal no icon is placed, even for a valid rect.
        assertEquals(0, ads.layoutIcons(new float[][] {{10, 800, 60, 60}}, 1));

        // The stored flag: the next launch starts with ads removed and fetches no weights.
        app.utils.writeIntToFile("Ads", 1);
        // Counted before the restart, so any new weight fetch would raise the count.
        int weightLoads = count(started.server, "adServerDataLoad.php");
        started = started.restart();
        assertTrue(started.app.adController.adRemoved);
        assertEquals(weightLoads, count(started.server, "adServerDataLoad.php"));
        started.app.renderer.onSurfaceChanged(null, 640, 960);
        BannerAd none = ((AdController2) started.app.adController).banners.get(0);
        // Two refresh rounds give a banner a chance to load if removal did not stop it.
        for (int frame = 0; frame < 2; frame++) {
            started.app.adController.refreshBanners();
            started.settle();
        }
        assertNull(none.adView);
    }

    /** The frame holding the Adfurikun icon rotator. */
    private static View find(View view) {
        if (view instanceof AdfurikunLayout) {
            // The parent is the frame whose visibility the controller sets.
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int count(StudioServer server, String path) {
        int n = 0;
        for (StudioServer.Request r : server.requests()) {
            // Only an exact path match is counted.
            n += r.path.equals(path) ? 1 : 0;
        }
        return n;
    }
}
