/*
 * Boots the app under Robolectric and checks the values it takes from the studio server: ad
 * weights that are fetched again after a failed load, the update and information dialogs built
 * from the other values, and the platform post. Each test starts the app through StartedApp. It
 * reads the requests that the StudioServer recorded and closes the app in the @After hook, so no
 * app or server carries over into the next test.
 */
package jp.obdeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import studio.StudioServer;

/** What the studio server decides: the ad weights, the other values and the platform information post. */
@RunWith(RobolectricTestRunner.class)
public class AdServerValuesTest {
    private StartedApp started;

    @After
    public void stop() {
        if (started != null) {
            started.close();
        }
    }

    /**
     * Counts the recorded requests whose path equals the argument exactly; right after boot,
     * "adServerDataLoad.php" counts 1.
     */
    private int posts(String path) {
        int n = 0;
        for (StudioServer.Request r : started.server.requests()) {
            n += r.path.equals(path) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void weightsComeFromTheServerAtTheEndOfTheOpeningAndAreFetchedAgainAfterAFailure() {
        started = StartedApp.start();
        AdController2 ads = (AdController2) started.app.adController;
        assertEquals(1, posts("adServerDataLoad.php"));

        // This data is served only to the retry, which is why jishaAd later goes from 2 to 4.
        started.server.setData("adServerDataLoad.txt", "used~1~jishaAd~4~cutADMOB~1~CUTinGAME~2");
        String base = Analytics.baseUrl;
        // A base URL under a path the server lacks makes this load fail, so jishaAd keeps its boot
        // value 2.
        Analytics.baseUrl = base + "gone/";
        ads.loadAdData();
        started.settle();
        // Restored before the retry fires, so the retry reaches the real server.
        Analytics.baseUrl = base;
        assertEquals(2, ads.jishaAd);
        // Idling the main looper for 100 seconds lets the delayed retry run, which makes it the
        // second post to adServerDataLoad.php.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        started.settle();
        assertEquals(2, posts("adServerDataLoad.php"));
        assertEquals(4, ads.jishaAd);
        // A cut-in now comes every second game.
        assertFalse(ads.countCutinGame());
        assertTrue(ads.countCutinGame());
    }

    @Test
    public void otherValuesGiveTheUpdateAndInformationDialogsAndReachTheGame() {
        started = StartedApp.start();
        // Keys and values alternate between "~" separators; the "@n" in versionDisc comes out as a
        // newline in the dialog message.
        started.server.setData("otherValueSet.txt", "versionNumber~2~versionDisc~Faster@nbetter~serverInformation~Back at 9~event~1");
        // Restarting makes the boot read the values set just above.
        started = started.restart();
        GameContext app = started.app;
        // The dialogs form a chain: the update dialog heads the queue and the server information
        // follows through next.
        AppUtilities.MessageDialogItem update = app.utils.dialogQueue.head;
        assertEquals("Updata version available", update.title);
        assertEquals("Faster\nbetter", update.message);
        assertEquals("Back at 9", update.next.message);
        assertEquals("1", app.game.serverData.get("event"));

        // Lets the market intent resolve, so the store activity the dialog starts can be read
        // back.
        CrossPromotionTest.resolves("market://details?id=jp.obdeTia");
        // onCancel2 is the dialog button that opens this app's store page.
        update.onCancel2();
        started.settle();
        assertEquals("market://details?id=jp.obdeTia", shadowOf(started.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void platformInformationIsPostedUntilTheServerTookIt() {
        started = StartedApp.start();
        assertTrue(posts("playerDataMake.php") > 0);
        StudioServer.Request post = null;
        for (StudioServer.Request r : started.server.requests()) {
            // Keeps the last matching request.
            post = r.path.equals("playerDataMake.php") ? r : post;
        }
        assertEquals("android", post.params.get("platform"));
        assertEquals(started.app.pendingShareId, post.params.get("UUID"));
        // Once the server has taken the post, the app writes 1 to "testdaze".
        assertEquals(1, started.app.utils.readNumberFromFile("testdaze").intValue());
        int sent = posts("playerDataMake.php");
        // Neither a lifecycle cycle nor a full restart posts again, so the count stays at its
        // earlier value.
        started.controller.pause().stop().restart().resume();
        started = started.restart();
        assertEquals(sent, posts("playerDataMake.php"));
    }
}
