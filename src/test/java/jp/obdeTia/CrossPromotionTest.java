/*
 * Checks the cross-promotion built from the studio server's data: the catalogue of the studio's
 * apps and which of them are installed, the title ads with their icon views and the title strip,
 * and house banners. The static helpers frames, tap and resolves are also used by other test
 * classes. frames drives banner refreshes from the test thread, because no frame loop runs here;
 * resolves registers a fake store so market intents can be checked.
 */
package jp.obdeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import studio.StudioServer;

/** The studio's own cross-promotion: the house-ad catalogue, the title ads and their view, house banners. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {
    private StartedApp started;

    @After
    public void stop() {
        // testMode is static, so it is reset here to keep it from reaching later tests in the same
        // JVM.
        AppConfig.testMode = false;
        if (started != null) {
            started.close();
        }
    }

    /** Runs frames (the banner refresh of each) until the condition holds, 8 s at most. */
    static boolean frames(StartedApp started, BooleanSupplier done) {
        // This uses a wall-clock deadline; the 50 ms sleep gives background downloads time between
        // refreshes.
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            started.app.adController.refreshBanners();
            // Runs whatever the refresh posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, but the final check still reports the
                // condition.
                break;
            }
        }
        // The condition is checked once more, so a result reached on the last pass still counts.
        return done.getAsBoolean();
    }

    static void tap(View view) {
        // Sends only ACTION_DOWN at (1,1); the views tested here act on the down event alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * Makes a VIEW intent for this exact URL resolve to a fake store activity, so the activity
     * start can be recorded and read back.
     */
    static void resolves(String url) {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Page";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), store);
    }

    @Test
    public void catalogueAndTitleAdsFromTheServerMakeTheTitlePromotion() {
        // Installs SamplePuzzle so the catalogue marks it installed, while SampleRun stays
        // uninstalled.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.samplepuzzle";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        started = StartedApp.start();
        GameContext app = started.app;

        assertEquals(2, app.adApps.size());
        AdAppData run = AdAppData.findByName(app.adApps, "SampleRun");
        assertEquals("com.example.samplerun", run.id);
        assertEquals(2, run.weight);
        assertEquals(3, run.iconInterval);
        // labels is two-dimensional; here it is indexed at row 1, column 1.
        assertEquals("dodge", run.labels[1][1]);
        assertFalse(run.installed);
        assertTrue(AdAppData.findByName(app.adApps, "SamplePuzzle").installed);
        assertEquals(2, app.titleAds.size());
        TitleAd runAd = TitleAd.find(app.titleAds, "SampleRun");
        assertEquals(3, runAd.priority);
        assertEquals("market://details?id=com.example.samplerun", ((AdIconView) runAd.view).url);
        // The SELVEVIK title ad is listed but gets no view.
        assertNull(TitleAd.find(app.titleAds, "SELVEVIK").view);

        // Title visits (the game shows the title): the lower-left icon at once, the top strip on the
        // third visit after the recommended app's icon came, the visits needed growing by one.
        app.utils.showNewAppIcon();
        started.settle();
        assertTrue(app.titleUpper.hasIconView());
        assertNotNull(app.titleUpper.iconView);
        assertFalse(app.titleUpper.isTopLayoutVisible());
        for (int visit = 0; visit < 3; visit++) {
            app.utils.showNewAppIcon();
        }
        started.settle();
        assertTrue(app.titleUpper.isTopLayoutVisible());
        // countMax is read from the "TitleUpperView" preferences and is 4 once the strip has
        // shown.
        assertEquals(4, app.utils.readPrefInt("TitleUpperView", "countMax", 0));
        ViewGroup strip = app.titleUpper.topLayout;
        // The fourth child of the strip holds the promoted app's label in brackets.
        assertEquals("[Run]", ((TextView) strip.getChildAt(3)).getText().toString());
        // The close control is the first child of the strip's last child.
        View close = ((ViewGroup) strip.getChildAt(strip.getChildCount() - 1)).getChildAt(0);
        tap(close);
        started.settle();
        assertFalse(app.titleUpper.isTopLayoutVisible());

        // A tap on the promoted icon opens its store page and is counted.
        resolves("market://details?id=com.example.samplerun");
        // The same tracker instance is fetched again, so the hits list can be cleared before the
        // tap.
        Tracker ga = GameContext.getConfiguredTracker(started.activity, "UA-XXXXXXXX-X");
        ga.sentHits.clear();
        tap(runAd.view);
        Intent store = shadowOf(started.activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.samplerun", store.getDataString());
        List<Map<String, String>> hits = ga.sentHits;
        assertEquals(1, hits.size());
        assertEquals("AdClickData", hits.get(0).get("category"));
        assertEquals("SampleRun", hits.get(0).get("action"));
        // A second tap on the same icon starts no further activity.
        tap(runAd.view);
        assertNull(shadowOf(started.activity).getNextStartedActivity());
    }

    @Test
    public void houseBannerIsDownloadedCachedShownRotatedAndABrokenOneReported() {
        // Set before start; the @After hook resets it.
        AppConfig.testMode = true;
        started = StartedApp.start();
        AdController2 ads = (AdController2) started.app.adController;
        // A 640x960 surface gives the banners a layout to refresh against.
        started.app.renderer.onSurfaceChanged(null, 640, 960);
        BannerAd banner = ads.banners.get(0);
        assertTrue(frames(started, () -> banner.adView instanceof AdIconView));
        assertEquals("market://details?id=com.example.samplerun", ((AdIconView) banner.adView).url);
        // The downloaded image is kept in memory under "SampleRun50_0" and saved to a file named
        // "SampleRun50_0_png_1".
        assertTrue(ads.drawableCache.containsKey("SampleRun50_0"));
        assertNotNull(started.app.utils.openFileForReading("SampleRun50_0_png_1"));
        // After its time the house banner hands over to the network the weights chose.
        assertTrue(frames(started, () -> banner.adView instanceof AdView));

        // A house banner the server can't give is reported, and the network takes the slot.
        String csv = "appName;packageName;url;viewNum;isNew;isForce;bannerNum;bannerVersion;bannerImgType;rectNum;"
                + "rectVersion;rectImgType;iconNum;iconVersion;iconImgType;iconInterval;descriptionIconJP0;descriptionIconJP1;"
                + "descriptionIconJP2;descriptionIconEN0;descriptionIconEN1;descriptionIconEN2\n"
                + "SampleRun;com.example.samplerun;com.example.samplerun;1;0;0;1;1;jpg;1;1;png;1;1;png;3;a;b;c;a;b;c\n";
        started.server.setData("adData_a.csv", csv);
        // Restarting makes the boot load this replacement catalogue.
        started = started.restart();
        started.app.renderer.onSurfaceChanged(null, 640, 960);
        BannerAd broken = ((AdController2) started.app.adController).banners.get(0);
        assertTrue(frames(started, () -> broken.adView instanceof AdView));
        // Keeps the last report, which names the banner in bName and the exception class in eName.
        StudioServer.Request report = null;
        for (StudioServer.Request r : started.server.requests()) {
            if (r.path.equals("otherPHP/bannerBreakDataSet.php")) {
                report = r;
            }
        }
        assertEquals("SampleRun50_0", report.params.get("bName"));
        assertEquals("java.io.FileNotFoundException", report.params.get("eName"));
    }
}
