package jp.obdeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import studio.StudioServer;

/**
 * The online ranking board, "my rank" and the rank cards, from the launcher against the studio server stand-in.
 * No GL thread runs under Robolectric: the tests play it by calling the renderer, and call the ranking as the game
 * does (loadRanking, requestMyRank, setPosition) on that thread.
 */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
    StartedApp started;
    GameContext app;
    RankingScreen ranking;

    @Before
    public void start() {
        started = StartedApp.start();
        playGlThread();
    }

    @After
    public void stop() {
        started.close();
    }

    /**
     * The surface the GL thread would create, on a 640x960 screen (one pixel per design unit), behind the key
     * check.
     */
    void playGlThread() {
        app = started.app;
        ranking = app.uiLayer;
        StartedApp.beginBehindKeyCheck(app);
        app.renderer.onSurfaceCreated(null, null);
        app.renderer.onSurfaceChanged(null, 640, 960);
    }

    /** Another player's best score on stage 1, and their name when given. */
    void otherPlayer(String uuid, long score, String name) {
        // Posted straight to the server, so the board lists these as other players' rows.
        new Analytics.HttpRequest("ranking2.php").addParam("UUID", uuid).addParam("scoreNo", "score1")
                .addParam("score", score).send();
        // With no name, the board shows its default name for that row.
        if (name != null) {
            new Analytics.HttpRequest("playerDataUPDATE.php").addParam("UUID", uuid).addParam("userNameEN", name).send();
        }
        started.settle();
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            app.renderer.onDrawFrame(null);
            // Idles the main looper after each frame, so work posted by a frame runs before the
            // next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A press and a release at (x, y), one frame each. */
    void tap(float x, float y) {
        app.glView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        frames(1);
        app.glView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        frames(1);
    }

    StudioServer.Request lastRequest(String path) {
        StudioServer.Request last = null;
        for (StudioServer.Request request : started.server.requests()) {
            // Keeps the last matching request; null when none matched.
            last = request.path.equals(path) ? request : last;
        }
        return last;
    }

    /** The first view in the tree that matches. */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        // Depth-first in child order: the first match in that order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    ListView board() {
        return (ListView) find(app.rootLayout, v -> v instanceof ListView);
    }

    /** A board row's background, placing, name and score. */
    static List<String> row(ListView list, int position) {
        // A fresh row from the adapter, with no recycled view.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        // Child 0's background as hex ARGB; ids 5, 2 and 3 are the placing, name and score.
        return Arrays.asList(Integer.toHexString(((ColorDrawable) row.getChildAt(0).getBackground()).getColor()),
                ((TextView) row.findViewById(5)).getText().toString(),
                ((TextView) row.findViewById(2)).getText().toString(), ((TextView) row.findViewById(3)).getText().toString());
    }

    List<String> drawnTexts() {
        // The strings the text renderer has cached, i.e. drawn so far.
        return Arrays.asList(app.textRenderer.cacheKeys);
    }

    /** "My rank" for stage 1, then the OK of its dialog (button 0, as the popup calls it). */
    String myRank(long score) {
        // Stage index 0 is stage 1, sent as scoreNo "score1".
        ranking.requestMyRank(score, 0);
        started.settle();
        AppUtilities.MessageDialogItem dialog = app.utils.dialogQueue.head;
        // selectedRank is 0 while the dialog is open and -1 after OK.
        assertEquals(0, ranking.selectedRank);
        dialog.onAction();
        // onAction leaves the dialog queued, so it is dequeued here as after a tap.
        GameContext.removeFromQueue(dialog, app.utils.dialogQueue);
        assertEquals(-1, ranking.selectedRank);
        return dialog.message;
    }

    @Test
    public void theBoardListsEveryPlayerWithThePlayersRowAndHeaderAndBackClosesIt() {
        otherPlayer("bob", 3000, "Bob");
        otherPlayer("carol", 1000, null);
        // The player's own id, so the server holds 1500 for them, above the local 1200 sent below.
        otherPlayer(app.pendingShareId, 1500, null);
        ranking.scores[0] = 1200;
        ranking.loadRanking(0, true, false);
        started.settle();
        frames(6);

        StudioServer.Request request = lastRequest("ranking2.php");
        assertEquals("1200", request.params.get("score"));
        assertEquals("score1", request.params.get("scoreNo"));
        assertEquals("userNameEN", request.params.get("nameLanguage"));
        assertEquals(app.pendingShareId, request.params.get("UUID"));
        ListView list = board();
        // The three players take positions 1 to 3, ordered by score.
        assertEquals(4, list.getAdapter().getCount());
        // The player's own row is highlighted.
        assertEquals(Arrays.asList("96000000", "1", "  Bob", "3000"), row(list, 1));
        // The player's row has a translucent yellow background; the others have 96000000.
        assertEquals(Arrays.asList("1effff00", "2", "  (you)", "1500"), row(list, 2));
        assertEquals(Arrays.asList("96000000", "3", "  ななしさん", "1000"), row(list, 3));
        // The header: placing / total, and the server's best replacing the lower local score.
        assertTrue(drawnTexts().containsAll(Arrays.asList("2", "/3", " RANK", "pts")));
        assertEquals(1500, ranking.scores[0]);
        // The name box at the top: a tap asks for the name, which the box then shows and the server gets.
        assertTrue(drawnTexts().contains("touch here and imput your name"));
        // (320, 42) is the name box at the top centre of the 640-wide screen.
        tap(320, 42);
        enterName("Alice");
        frames(1);
        assertTrue(drawnTexts().contains("Alice"));
        assertEquals("Alice", lastRequest("playerDataUPDATE.php").params.get("userNameEN"));

        started.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        frames(2);
        assertNull(board());
        assertFalse(app.game.rankingOpen);
        // Second of three is no top-50% placing: no card, the rank card tip instead.
        assertEquals(-1, ranking.cardRanks[0]);
        assertEquals("TIPS", app.utils.dialogQueue.head.title);
    }

    @Test
    public void aFailedRequestShowsTheErrorBannerAndTheCloseButtonClosesTheBoard() throws Exception {
        // An error page in place of the reply fails the stage, as no reply does.
        HttpServer errorPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        errorPage.createContext("/", exchange -> {
            byte[] page = "<html><body>Internal Server Error</body></html>".getBytes("UTF-8");
            // Status 200: the failure comes from the body, not the status code.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        errorPage.start();
        Analytics.baseUrl = "http://127.0.0.1:" + errorPage.getAddress().getPort() + "/";
        ranking.scores[0] = 1500;
        ranking.loadRanking(0, true, false);
        // The request goes over real HTTP off this thread, so poll up to 100 × 50 ms = 5 s,
        // drawing a frame each time so the banner can appear.
        for (int i = 0; i < 100 && !drawnTexts().contains("cannot conect network"); i++) {
            Thread.sleep(50);
            frames(1);
        }
        errorPage.stop(0);
        assertTrue(drawnTexts().contains("cannot conect network"));
        // The loading dialog has closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Point at the server, then stop it, so the next loads get no reply.
        Analytics.baseUrl = started.server.baseUrl();
        started.server.stop();
        ranking.loadRanking(0, true, false);
        ranking.loadRanking(0, true, false);
        started.settle();
        frames(6);
        assertTrue(drawnTexts().contains("cannot conect network"));
        assertNull(board());
        // The second call while the first was in flight gave its loading token back: no loading dialog stays.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The close button closes the board on the next frame.
        assertTrue(app.game.rankingOpen);
        // The close button is found by its drawable resource.
        find(app.rootLayout, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.ad_backbutton).performClick();
        frames(2);
        assertFalse(app.game.rankingOpen);
    }

    @Test
    public void myRankGradesABetterCardSavedPerStageAndShownAgainAfterARestart() {
        otherPlayer("bob", 3000, null);
        otherPlayer("carol", 1000, null);
        otherPlayer("dave", 500, null);
        // Scores 3000, 1500, 1000, 500: second of four is top 50%, card rank 0.
        assertTrue(myRank(1500).startsWith("****** Top Ranking 50% ******\n\nIf you Just"));
        assertEquals(0, ranking.cardRanks[0]);
        assertNotNull(ranking.textures[0]);
        assertEquals(1, ranking.phase);
        // 4000 now leads all four players: top 25%, card rank 1.
        assertEquals("****** Top Ranking 25% ******", myRank(4000));
        assertEquals(1, ranking.cardRanks[0]);
        // The server keeps the best score (4000): a lower one gives the same grade and no new card.
        myRank(2000);
        assertEquals(1, ranking.cardRanks[0]);
        // The best card score is saved in the file for stage 0; stage 1 has no card.
        assertEquals("4000", app.utils.readStringFromFile("obdeTiarcS0"));
        assertEquals(-1, ranking.cardRanks[1]);

        // restart() builds a new app, so playGlThread() must re-read app and ranking, which still
        // point at the old one.
        started = started.restart();
        playGlThread();
        assertEquals(1, ranking.cardRanks[0]);
        assertEquals(4000, ranking.cardScores[0]);
        assertNotNull(ranking.textures[0]);
        assertEquals(-1, ranking.cardRanks[1]);
        assertNull(ranking.textures[1]);
    }

    @Test
    public void theEnlargedCardTakesItsButtonsANameAndBack() {
        otherPlayer("bob", 3000, null);
        myRank(5000);
        // The award shows enlarged with its buttons; its close button (top right of the card) sends it back.
        frames(8);
        // (440, 335) is the enlarged card's close button, at its top right.
        tap(440, 335);
        frames(9);
        // Back in place: no phase runs and no card is enlarged.
        assertEquals(-1, ranking.phase);
        assertEquals(-1, ranking.activeCard);

        // The game places the small card; a tap on it enlarges it.
        ranking.setPosition(0, 100, 800, 10);
        tap(100, 800);
        assertEquals(0, ranking.hitCard);
        frames(8);
        // The tweet button under the card: the card image and the share text.
        tap(320, 530);
        assertEquals("obdeTia\nRank Top 50%CARD!\n\nhttps://play.google.com/store/apps/details?id=jp.obdeTia\n*** FreeGame! ***",
                app.shareMessage);
        // The card image is written to the files directory for the share.
        assertTrue(new java.io.File(app.activity.getFilesDir(), "gkc0.png").exists());

        // A tap on the card image asks for the name: left empty, nothing is saved or posted.
        tap(320, 430);
        enterName("");
        assertEquals("", app.userName);
        assertNull(app.utils.readStringFromFile("userName"));
        assertNull(lastRequest("playerDataUPDATE.php"));
        frames(30);
        // A press held on the card image asks once, not again every 30 frames.
        int shown = ShadowDialog.getShownDialogs().size();
        app.glView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 320, 430, 0));
        frames(40);
        app.glView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 320, 430, 0));
        frames(1);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        enterName("Alice");
        assertEquals("Alice", app.utils.readStringFromFile("userName"));
        StudioServer.Request post = lastRequest("playerDataUPDATE.php");
        assertEquals("Alice", post.params.get("userNameEN"));
        assertEquals("Alice", post.params.get("userNameJP"));
        assertEquals(app.pendingShareId, post.params.get("UUID"));

        started.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Back clears the card hit.
        assertEquals(-1, ranking.hitCard);
    }

    void enterName(String name) {
        // The name dialog is posted to the main thread, so idle until it is showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started.settle();
    }
}
