/*
 * Checks the intents AppUtilities starts for sharing and links, and the rating prompt, against a
 * package manager that lists only the apps each test installs. With checkActivities on, an intent
 * that no installed activity takes is refused. So a test first shares with no matching app to see
 * the fallback (a web address, a store page or a dialog), then installs the app to see the direct
 * intent. Started intents are read back in order through the activity's shadow, and dialog titles
 * from the head of the dialog queue.
 */
package jp.obdeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Sharing and links as intents (tweets, LINE, Facebook, web pages, the store page) and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private StartedApp started;

    @After
    public void stop() {
        // Closes the server of the latest launch, including one made by restart.
        started.close();
    }

    /** Starts the app on a host that, like a device, refuses an intent no installed app takes. */
    private AppUtilities start() {
        started = StartedApp.start();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        return started.app.utils;
    }

    /** Installs an app whose activity takes the action for each URI scheme or MIME type given. */
    static void install(String pkg, String action, String... schemesOrTypes) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents started from an activity carry the default category, so a filter
        // without it would match none of them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String s : schemesOrTypes) {
            // A value with a slash is taken as a MIME type, such as text/plain; anything else is
            // taken as a URI scheme, such as https.
            if (s.contains("/")) {
                filter.addDataType(s);
            } else {
                filter.addDataScheme(s);
            }
        }
        pm.addIntentFilterForActivity(activity, filter);
    }

    private Intent sent() {
        // Each call removes and returns the oldest started intent not yet read, or null when none
        // is left.
        return shadowOf(started.activity).getNextStartedActivity();
    }

    private String front() {
        // Title of the dialog at the front of the app's dialog queue, which must not be empty
        // here.
        return started.app.utils.dialogQueue.head.title;
    }

    @Test
    public void aTweetGoesToTheTwitterAppWithItsTextOrElseToTheWeb() throws Exception {
        AppUtilities utils = start();
        // A browser that takes https lets the web fallback start.
        install("com.android.browser", Intent.ACTION_VIEW, "https");
        utils.buildShareText("I scored 100");
        String text = started.app.shareMessage;
        // buildShareText puts the given line first and then a blank line before what it appends.
        assertTrue(text.startsWith("I scored 100\n\n"));
        utils.shareToTwitter(); // no Twitter app
        // The fallback passes the built text unchanged as the tweet query and records 1 as the
        // share source.
        assertEquals("https://twitter.com/intent/tweet?text=" + text, sent().getDataString());
        assertEquals(1, started.app.shareSource);

        // Once an app takes ACTION_SEND for text and PNG, the share goes to that package with the
        // text as EXTRA_TEXT.
        install("com.twitter.android", Intent.ACTION_SEND, "text/plain", "image/png");
        utils.shareToTwitter();
        Intent tweet = sent();
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(text, tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aCardTweetSendsItsImageOrElseItsDialogOffersTheTwitterAppsStorePage() throws Exception {
        AppUtilities utils = start();
        install("com.android.browser", Intent.ACTION_VIEW, "https");
        // With no app to send the card to, shareSource becomes -1 and a dialog is queued whose
        // first button opens the missing app's store page.
        utils.shareImageToTwitter("gkc3"); // no Twitter app
        assertEquals(-1, started.app.shareSource);
        // The queued dialog is brought up, and its button 0 pressed, through MessageDialogTest's
        // helpers.
        MessageDialogTest.surface(started.app);
        MessageDialogTest.tapButton(started, 0);
        assertEquals("https://play.google.com/store/apps/details?id=com.twitter.android", sent().getDataString());

        install("com.twitter.android", Intent.ACTION_SEND, "text/plain", "image/png");
        started.app.shareMessage = "My card";
        utils.shareImageToTwitter("gkc3");
        Intent tweet = sent();
        assertEquals("image/png", tweet.getType());
        assertEquals("My card", tweet.getStringExtra(Intent.EXTRA_TEXT));
        // The card gkc3 is passed as a content URI under the app's file provider, in its cards
        // path.
        assertEquals(Uri.parse("content://jp.obdeTia.fileprovider/cards/gkc3.png"), tweet.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((tweet.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0); // the private card file is readable through it
        assertEquals(5, started.app.shareSource); // card 3
    }

    @Test
    public void lineTextAndImagesOpenLineOrElseADialogSaysItCannot() throws Exception {
        AppUtilities utils = start();
        // No app takes the line scheme yet, so a dialog is queued instead of an intent.
        utils.openLineMessage("I scored 100"); // no LINE
        assertEquals("LINEを開けませんでした", front());

        install("jp.naver.line.android", Intent.ACTION_VIEW, "line");
        utils.openLineMessage("I scored 100");
        assertTrue(sent().getDataString().startsWith("line://msg/text/?I scored 100"));
        utils.shareLineImage("gkc1");
        assertEquals("line://msg/image" + started.activity.getFilesDir() + "/gkc1.png", sent().getDataString());
    }

    @Test
    public void facebookAndTheWebSiteOpenTheirPagesOrElseADialogSaysTheyCannot() throws Exception {
        AppUtilities utils = start();
        // No app takes https yet, so a dialog is queued and, as the null check below shows, no
        // intent was started.
        utils.openWebsite(); // no browser
        assertEquals("cannot conect web site", front());
        assertNull(sent());

        install("com.android.browser", Intent.ACTION_VIEW, "https");
        utils.openWebsite();
        assertTrue(sent().getDataString().endsWith("/ae.html")); // the English page of the Android build
        utils.shareFacebook(); // no Facebook app
        assertEquals("https://www.facebook.com/", sent().getDataString());
        // Once a sharing app exists, the post goes to it directly and carries the app's store
        // address as its text.
        install("com.facebook.katana", Intent.ACTION_SEND, "text/plain");
        utils.shareFacebook();
        Intent post = sent();
        assertEquals("com.facebook.katana", post.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=jp.obdeTia", post.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theRatingPromptOfTheSixthLaunchOpensTheStorePageAndStopsOnceRated() throws Exception {
        // playCount starts at 4, so the first launch here counts as the fifth and shows no prompt,
        // and the restart counts as the sixth and queues the prompt.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_checkL", 0).edit().putInt("playCount", 4).commit();
        start();
        assertNull(started.app.utils.dialogQueue.head);
        started = started.restart();
        // The market app is installed after the prompt is queued; this still works because the
        // intent is only sent when the button is tapped.
        install("com.android.vending", Intent.ACTION_VIEW, "market");
        assertEquals("Please rate", front());
        MessageDialogTest.surface(started.app);
        MessageDialogTest.tapButton(started, 0);
        assertEquals("market://details?id=jp.obdeTia", sent().getDataString());

        // A launch after rating shows no prompt, while the play count keeps rising, here to 7.
        started = started.restart();
        assertNull(started.app.utils.dialogQueue.head);
        assertEquals(7, started.app.utils.readPrefInt("checkL", "playCount", 0));
    }
}
