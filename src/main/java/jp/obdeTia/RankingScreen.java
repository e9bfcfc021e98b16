/*
 * Runs the ranking screen and the rank-card awards for a game that has one card per stage.
 * loadRanking fetches a stage's top list over HTTP and parses the "~"-separated reply into
 * rankEntries. drawFrame paints the framed background and header on the render side and posts work
 * to the UI thread, where buildAdViews and buildRankList build the Android overlay views and the
 * scrolling ListView. queueRank or evaluateRank passes a placing to tryRecordRank, which saves a
 * card tier per stage in files keyed by saveKey. update and drawOverlay then animate and show that
 * card. bindActivity must run first, because it creates the per-stage arrays that nearly every
 * other method indexes.
 */
package jp.obdeTia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Most per-stage arrays are indexed by stage number, 0 to config.stageCount-1. Most per-card
 * arrays are indexed by card number, which uses the same range because the constructor makes one
 * card per stage. State is shared between the frame loop (drawFrame, update, drawOverlay) and
 * UI-thread runnables through plain fields such as pendingStep, navState and
 * sceneController.closeRequested.
 */
public class RankingScreen {
    /**
     * The score sent as "score" with each ranking request. A successful reply overwrites it with
     * the server's best score for the stage.
     */
    public long[] scores;
    /**
     * The last score the server confirmed. When scores differs from it, loadRanking forces a new
     * fetch even inside the ten-minute cache window.
     */
    public long[] previousScores;
    /**
     * Total player count per stage, from reply field 1. A reply with 0 is rejected, and exitScreen
     * hands a placing to queueRank only when this is above 0.
     */
    private int[] totalUsers;
    /**
     * The player's own placing per stage, from reply field 2. It is -1 until known and is reset to
     * -1 for every stage when a fresh fetch starts. buildRankList highlights the row whose rank
     * equals it.
     */
    private int[] myRankings;
    /**
     * The ListView rows for each stage, rebuilt by buildRankList. Index 0 is the header, adSlots
     * positions hold ad rows, and the rest hold rank entries in order.
     */
    private CardRow[][] cardRows;
    /**
     * Number of RankEntry objects parsed for each stage in the last successful reply. The ListView
     * has this many rank rows plus the header and the ad rows.
     */
    private int[] rowCounts;
    /**
     * Set to 100 by each successful parse, or to rowCounts when more than 100 entries arrived.
     * buildRankList uses it to push the last ad slot past the end of the list.
     */
    private int[] stageCardCounts;
    /**
     * Allocated as [stageCount][110] when loadRanking opens the screen with a refresh, so it is
     * null until the first such call. Only the reply parser fills it.
     */
    private RankEntry[][] rankEntries;
    /**
     * One FrameLayout per stage that hosts that stage's ListView. buildRankList creates it and
     * adds it to rootLayout once; clearViews detaches it and sets the slot back to null.
     */
    private FrameLayout[] stageLayouts;
    /**
     * Per-stage request flags: requested means a request is in flight, loaded means the last reply
     * parsed fully, and failed with requested false makes drawFrame show the failure banner.
     */
    private boolean[] rankRequested, rankLoaded, rankFailed;
    private GLTextRenderer renderer;
    private GameContext activity;
    private AppConfig config;
    private Analytics sceneController;
    private SoundManager soundPlayer;
    private AdController adController;
    AppUtilities storage;
    /**
     * maxStage is one more than the highest stageOrder value among stages with a positive score,
     * computed by drawFrame while loadStep is 0. A stage whose order is not below it cannot be
     * shown or navigated to. currentStage is the stage the screen opened on; selectedStage is the
     * stage currently shown.
     */
    private int maxStage, currentStage, selectedStage;
    /**
     * navOffset is -1 for the left arrow and +1 for the right one. navState 1 means an arrow click
     * is waiting for drawFrame to switch stage; while it is non-zero, further clicks are ignored.
     */
    private int navOffset, navState;

    /**
     * Each entry is x, y, width, height in a source image. This class reads only entries 0 (the
     * 494 by 317 card), 6 (the star sprite) and 7 (the ray strip).
     */
    public static final int[][] baseRects = {{1, 1, 494, 317}, {}, {}, {}, {}, {}, {1, 388, 70, 68}, {1, 319, 489, 68}};

    /**
     * Regions of the texture in texSlots[0], indexed [sheet][kind] as x, y, width, height.
     * drawSliceRow and drawSlice look them up, and drawFrame uses kinds 0 to 5 for the background
     * strips, the ad frames and the top and bottom bars.
     */
    private static final int[][][] cardRects = {
            {
                    {2, 2, 252, 58},
                    {2, 63, 252, 58},
                    {2, 124, 252, 58},
                    {257, 2, 252, 58},
                    {257, 63, 252, 58},
                    {257, 124, 252, 46},
                    {1, 184, 480, 195},
                    {1, 380, 367, 28}
            }
    };

    /**
     * Counts maybePrompt calls made with detailed true; every tenth of them can trigger the prompt
     * on its own.
     */
    int detailedCount = 0;
    /**
     * Scratch quad shared by every rotated draw, as four x,y pairs: [0,1] top-left, [2,3]
     * bottom-left, [4,5] bottom-right and [6,7] top-right. It is filled first, then rotated in
     * place by rotatePoints, then handed to drawGlyphWithTexcoords.
     */
    float[] vertexBuf = new float[8];
    /**
     * Two texture slots that sceneController.loadTextures fills when the screen opens and
     * releaseTextures frees in exitScreen. drawSliceRow and drawSlice skip drawing while slot 0 is
     * null.
     */
    private Texture[] texSlots = new Texture[2];
    /**
     * The "r000" texture holding the ray, star and glow sprites used during an award.
     * tryRecordRank creates it on demand, and finishPick deletes it and sets it back to null.
     */
    Texture backgroundTex = null;
    /**
     * Reset to -1 by requestMyRank before its request is sent.
     */
    public int selectedRank = -1;
    /**
     * Sparkles for the award animation, recreated by tryRecordRank. A star with timer -1 is free;
     * otherwise it is visible and fades out over ten frames.
     */
    Spark stars[] = new Spark[10];
    /**
     * Light rays spinning behind the awarded card. Each one gets random speed, direction, angle,
     * brightness and size in tryRecordRank.
     */
    Particle rays[] = new Particle[30];

    // phase値の意味:
    //      -1  無し状態
    //        1 ランクカード獲得の演出中
    //        2 カードを元の位置へ戻している状態
    //        3 タップしたカードを表示している状態
    public int phase = -1;

    //現在表示しているカード
    int activeCard = -1;
    /**
     * Index of a card the player tapped to look at (phase 3), or -1. While it is set, drawOverlay
     * shows that card in the centre instead of in its place.
     */
    public int hitCard = -1;

    /**
     * Frames since the current card state began. tryRecordRank, finishPick and a card tap reset it
     * to 0; it drives the award animation, the return animation and the delay before buttons
     * react.
     */
    public int frameCount;

    /**
     * Set by handleTouch on a press made while a card is shown. The card's buttons are only tested
     * once it is true.
     */
    boolean dragged = false;
    /**
     * Position of the last press. The button handlers in update move it off the button after
     * acting, so one press triggers at most one button.
     */
    GameContext.FloatPoint touchPos = new GameContext.FloatPoint(0, 0);
    /**
     * Position of the last release. The value -999 means no pending release, and consumers reset
     * it to -999 after using it.
     */
    GameContext.FloatPoint lastTouch = new GameContext.FloatPoint(-999, -999);

    /**
     * While false, update and drawOverlay return at once. queueRank sets it to true.
     */
    public boolean running = false;

    public boolean bgmPaused = false;

    /**
     * Set by queueRank so that the next update runs tryRecordRank exactly once, on the frame loop
     * instead of in the caller.
     */
    boolean rankQueued = false;
    /**
     * Sound played when a card is awarded. It stays -1 until loadAwardSound is called.
     */
    int awardSoundId = -1;
    /**
     * Press feedback per on-card button: 0 is idle, and a press sets it to 1. update then counts
     * it up each frame and resets it to 0 after about six frames, and drawOverlay greys the button
     * while it is non-zero. Index 0 is the tweet button and index 2 the image-share button.
     */
    private int[] clickState = {0, 0, 0};
    /**
     * Optional line drawn under the buttons of a shown card. It stays null until setShareText is
     * called.
     */
    String shareText = null;

    // ランキング表示回数
    public int viewCount = 0;

    // ランクカード説明の表示回数
    public int alertCount = 0;

    /**
     * Before any loadRanking call it starts at -1, so the first maybePrompt raises it to 0, which
     * passes the multiple-of-20 test.
     */
    int promptCount = -1;
    /**
     * Percent placing computed by the last tryRecordRank (placing / users * 100), left at 100 when
     * there was no valid placing. evaluateRank returns it.
     */
    private float bestPercent = 100;

    /**
     * Sizes every per-card array to stageCount, so there is one card per stage. The per-stage
     * ranking arrays are created later, in bindActivity.
     */
    public RankingScreen(AppConfig setting) {
        int cardcount = setting.stageCount;
        textures = new Texture[cardcount];
        positions = new float[cardcount][3];
        cardRanks = new int[cardcount];
        cardHits = new int[cardcount];
        cardScores = new long[cardcount];
        cardTotals = new int[cardcount];
    }

    /*------- 表示用 -------------- */

    public Texture[] textures;
    /**
     * Resting position of each card in game units: x, y and rotation in degrees, written by
     * setPosition and read by drawOverlay and by the tap test in update.
     */
    float[][] positions;
    /**
     * Tier of the card earned for each stage: -1 for none, and 0 to 6 for the top 50, 30, 15, 10,
     * 5, 1 and 0.1 percent. The same index picks the "r00"+rank artwork and the tweet text.
     */
    public int[] cardRanks;
    /**
     * Values handed to queueRank for a card, kept until update has run tryRecordRank. They are set
     * back to -1 when no card is awarded.
     */
    int[] cardHits;
    long[] cardScores;
    int[] cardTotals;

    /**
     * Frames drawn since the screen opened. At 0 it computes maxStage; frame 1 posts buildAdViews
     * to the UI thread; frames 1 to 3 draw plain black while the views are built.
     */
    private int loadStep;
    /**
     * List scroll in game units: the first visible row's view top minus that row's recorded top,
     * so it becomes negative as the list scrolls up. drawFrame adds it to the strip positions so
     * the background scrolls with the list.
     */
    private float scrollOffset;
    /**
     * Remembers how the screen was opened. exitScreen passes it to queueRank and resumes the music
     * with it when no placing is known.
     */
    private boolean fromRanking;
    /**
     * Number of ad rows in the current list, from 0 up to adSlots.length (4). clearViews resets
     * it.
     */
    private int adCount;
    /**
     * Banner ids for the ad rows: 100, 101, 102 and 103 in slot order.
     */
    private int[] adIds = new int[4];
    private BaseAdapter adapter = null;
    private ImageView bgImage = null;
    private ImageView adImage = null;
    private FrameLayout closeLayout;
    private FrameLayout[] adButtons = new FrameLayout[2];
    /**
     * ListView positions of the ad rows, in ascending order. buildRankList overwrites the last
     * entry each time, so only the first three are fixed.
     */
    private int[] adSlots = {11, 32, 53, 104};
    /**
     * Hand-off between the frame loop and the UI thread: 1 means the list must be rebuilt, 2 means
     * a rebuild has been posted and is still running, and 0 means idle.
     */
    private int pendingStep = 0;
    /**
     * Frames since promptName last opened the name dialog; it must reach 30 before the dialog
     * opens again. Starting at 100 lets the first request through at once.
     */
    private int idleTicks = 100;

    /**
     * Name held when the name dialog was opened. update compares it with the current name and
     * rebuilds all card images once it differs, because the images include the name.
     */
    private String lastName = null;
    public boolean shareEnabled = false;
    /**
     * Time of the last loadRanking call, in milliseconds. A new fetch is skipped within ten
     * minutes of it unless something else forces one.
     */
    private long lastTime = 0;

    /**
     * Opens or refreshes the ranking for stage. fromButton true means drawFrame is switching stage
     * on an already open screen, so the one-time opening work (ad layout, counters, tracking,
     * fresh entry tables) is skipped. With no refresh needed, it only asks drawFrame to rebuild
     * the list from the kept entries.
     */
    public void loadRanking(final int stage, boolean isRankingScene, boolean fromButton) {
        promptCount = -20;
        // bgmPaused remembers that music was paused here, so finishPick resumes it only in that
        // case.
        if (activity.music.isPlaying() || activity.music.isStarted()) {
            bgmPaused = true;
            storage.pauseBgm();
        }
        adController.countCutinRank();
        activity.adController.setIconsSuppressed(true);

        selectedStage = stage;
        boolean refresh = false;
        // A fetch is forced in debug builds, ten minutes (600000 ms) after the last call, or when
        // this stage has not loaded yet. For example, reopening after five minutes with a loaded
        // stage and an unchanged score reuses the old list.
        if (AppConfig.debug || System.currentTimeMillis() - lastTime >= 1000 * 60 * 10 || !rankLoaded[stage]) {
            refresh = true;
        }
        if (previousScores[stage] != scores[stage]) {
            refresh = true;
        }
        // Updated on every call, cached or not, so each opening restarts the ten-minute window.
        lastTime = System.currentTimeMillis();

        // The loading token is taken only when a request will actually be sent; otherwise it stays
        // -1, and the removePendingToken calls below receive -1.
        int token = -1;
        if (activity.utils.isNetworkConnected() && refresh) {
            token = storage.beginLoading();
        }
        // First opening of the screen: hide the ad icon, move the banner out of view, restart the
        // load steps and mark the ranking as open so replies are accepted.
        if (!fromButton) {
            adController.hideAdIcon();
            adController.setBannerAlignYFloat(0, 9999.0f);
            pendingStep = 0;
            loadStep = 0;
            sceneController.rankingOpen = true;
            sceneController.closeRequested = false;
            fromRanking = isRankingScene;
            // A refresh clears every stage's placing and loaded flag, so a stage reached later
            // with the arrows fetches again instead of showing old data.
            for (int i = 0; refresh && i < myRankings.length; i++) {
                myRankings[i] = -1;
                rankLoaded[i] = false;
            }
            currentStage = stage;
            renderer.clearCache();
            // Fills texSlots with the frame artwork that drawSliceRow and drawSlice draw from;
            // exitScreen frees it again.
            sceneController.loadTextures(texSlots);
            viewCount++;
            storage.writePrefInt("game_count", "rankViewCount", viewCount);
            GameContext.trackEventWithValue(activity.activity, activity.config.trackingId, "system", "rankView", "mode" + stage,
                    scores[stage]);
            GameContext.trackEventWithLabel(activity.activity, "UA-00000000-0", "ranking", "[a]" + config.titleJa,
                    "mode" + stage);
        }
        // Nothing to fetch: setting pendingStep to 1 makes drawFrame rebuild the ListView from the
        // entries already held.
        if (!refresh) {
            pendingStep = 1;
            return;
        }
        // Only one request per stage may be in flight. A second call while one is pending only
        // gives back its loading token.
        if (rankRequested[stage]) {
            storage.removePendingToken(token);
            return;
        }
        rankRequested[stage] = true;
        rankFailed[stage] = false;
        // Only a fresh opening replaces the entry tables. A stage switch keeps the other stages'
        // entries and overwrites only its own.
        if (!fromButton) {
            rankEntries = new RankEntry[config.stageCount][110];
            for (int i = 0; i < rankEntries.length; i++)
                for (int j = 0; j < rankEntries[0].length; j++) rankEntries[i][j] = null;
            rowCounts = new int[config.stageCount];
        }
        // Offline: the stage is marked failed and not requested, so drawFrame shows the failure
        // banner, and the token is handed back at once.
        if (!activity.utils.isNetworkConnected()) {
            storage.removePendingToken(token);
            rankFailed[stage] = true;
            rankRequested[stage] = false;
            rankLoaded[stage] = false;
        } else {
            final int rankToken = token;
            Analytics.HttpRequest http = new Analytics.HttpRequest(
                    "ranking2.php") {
                @Override
                public void onSuccess() {
                    System.out.println("getRanking res=" + response.body);
                    // The screen was closed before the reply came; the reply is ignored apart from
                    // releasing the token and the in-flight flag.
                    if (!sceneController.rankingOpen) {
                        storage.removePendingToken(rankToken);
                        rankRequested[stage] = false;
                        return;
                    }
                    // Marked failed first, so every early return below leaves the failure banner
                    // showing; only a fully parsed reply clears it at the end.
                    rankFailed[stage] = true;
                    // Reply fields are split on "~". Fields 0, 1 and 2 are this player's best
                    // score, the total user count and this player's placing. Any field that is
                    // missing, empty or no number aborts the parse.
                    String myHiScore = response.getString("~", 0);
                    DebugLog.log("myHiScore", myHiScore);
                    if (!Analytics.isNumeric(myHiScore)) {
                        storage.removePendingToken(rankToken);
                        rankRequested[stage] = false;
                        return;
                    }
                    scores[stage] = Long.parseLong(myHiScore);
                    previousScores[stage] = scores[stage];
                    String numStr = response.getString("~", 1);
                    DebugLog.log("allUserNum", numStr);
                    if (!Analytics.isNumeric(numStr)) {
                        storage.removePendingToken(rankToken);
                        rankRequested[stage] = false;
                        return;
                    }
                    totalUsers[stage] = Integer.parseInt(numStr);
                    String rankStr = response.getString("~", 2);
                    DebugLog.log("myRanking", rankStr);
                    if (!Analytics.isNumeric(rankStr)) {
                        storage.removePendingToken(rankToken);
                        rankRequested[stage] = false;
                        return;
                    }
                    myRankings[stage] = Integer.parseInt(rankStr);
                    // A placing larger than the user count, or a count of zero, means an
                    // inconsistent reply, and it is dropped.
                    if (myRankings[stage] > totalUsers[stage]) {
                        storage.removePendingToken(rankToken);
                        rankRequested[stage] = false;
                        return;
                    }
                    if (totalUsers[stage] == 0) {
                        storage.removePendingToken(rankToken);
                        rankRequested[stage] = false;
                        return;
                    }
                    for (int i = 0; i < rankEntries.length; i++) {
                        rankEntries[stage][i] = null;
                    }
                    rowCounts[stage] = 0;
                    // Default list length used to place the last ad row; it is raised below when
                    // more than 100 entries arrive.
                    stageCardCounts[stage] = 100;
                    // Entry i uses fields 3i+3, 3i+4 and 3i+5. For example, entry 2 reads fields
                    // 9, 10 and 11. The first goes into RankEntry.score and the third into
                    // RankEntry.rank. The loop stops at the first missing or non-numeric score,
                    // or once totalUsers entries have been read.
                    for (int i = 0; i < rankEntries[stage].length && totalUsers[stage] > i; i++) {
                        String rank = response.getString("~", i * 3 + 3);
                        if (!Analytics.isNumeric(rank)) {
                            break;
                        }
                        String n = response.getString("~", i * 3 + 4);
                        // The third field of each entry, read as an int and stored as the entry's
                        // displayed rank; buildRankList shows it and treats -1 as a special marker
                        // row.
                        int cardRank = response.getInt("~", i * 3 + 5);
                        DebugLog.log(i + " " + rank + "  " + n + " " + cardRank);
                        // A missing or empty name is replaced by a fixed placeholder name.
                        if (n == null || n.length() == 0) n = "ななしさん";
                        // Characters below 32 (control characters such as a newline) become spaces
                        // so the row stays on one line; for example "A\nB" becomes "A B".
                        char[] chars = n.toCharArray();
                        for (int j = 0; j < chars.length; j++) {
                            if (chars[j] < 32) {
                                chars[j] = 32;
                            }
                        }
                        n = String.valueOf(chars);
                        rankEntries[stage][i] = new RankEntry(
                                Long.parseLong(rank), n, cardRank);
                        rowCounts[stage]++;
                    }
                    // Up to 110 entries can be parsed. For example, 107 entries set the count to
                    // 107, so the last ad slot moves to 111.
                    if (rowCounts[stage] > 100) {
                        stageCardCounts[stage] = rowCounts[stage];
                    }
                    // Success: the list is rebuilt on the next drawFrame. The token and flags are
                    // cleared only after all data is stored, so drawFrame never sees a loaded
                    // stage with missing rows.
                    pendingStep = 1;
                    storage.removePendingToken(rankToken);
                    rankRequested[stage] = false;
                    rankFailed[stage] = false;
                    rankLoaded[stage] = true;
                }

                @Override
                public void onFailure() {
                    System.out.println("getRanking resMISS = " + response.body);
                    rankRequested[stage] = false;
                    rankFailed[stage] = true;
                    storage.removePendingToken(rankToken);
                }
            };
            // Stage numbers are sent counted from one: for example stage 0 is sent as "score1".
            // nameLanguage picks which stored name the server returns, and up to 100 entries are
            // asked for.
            Analytics.prepareRequest(activity, http);
            http.addParam("score", "" + scores[stage]);
            http.addParam("scoreNo", "score" + (stage + 1));
            http.addParam("nameLanguage", GameContext.isJapanese ? "userNameJP"
                    : GameContext.isKorean ? "userNameKR" : "userNameEN");
            http.addParam("rankingNum", 100 + "");
            http.addParam("stat", "" + (shareEnabled ? activity.stat : 0));
            http.send();
        }
    }

    /**
     * Closes the ranking screen. It frees textures and the banner setup, then either hands the
     * known placing to queueRank so update can award a card, or restores music and ads directly.
     * View removal runs on the UI thread.
     */
    private void exitScreen() {
        soundPlayer.play(sceneController.clickSound);
        adController.refreshBanners();
        activity.adController.setIconsSuppressed(false);
        renderer.clearCache();
        sceneController.releaseTextures(texSlots);
        // A known placing starts the award check through queueRank. The ad icon and music are then
        // handled by update or finishPick instead of here.
        if (myRankings[currentStage] >= 0 && totalUsers[currentStage] > 0) {
            queueRank(myRankings[currentStage], totalUsers[currentStage],
                    scores[currentStage], currentStage, fromRanking);
        } else {
            if (fromRanking) storage.resumeBgm();
            if (adController.wallShown) {
                // adController.close runs on its own new thread here, not on the frame loop.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        adController.close();
                    }
                }).start();

            }
            activity.adController.showAdIcon();
        }
        // The views are removed on the UI thread, and rankingOpen is cleared only after that, so a
        // late reply is still accepted until the views are gone.
        activity.activity.runOnUiThread(new Runnable() {
            public void run() {
                clearViews();
                sceneController.rankingOpen = false;
            }
        });
        renderer.defaultFontSize = 20;
    }

    /**
     * Must run on the UI thread, because it removes Android views. It puts banner 0 back at the
     * game's position (adOffsetY -1 means "use adGravity"), destroys the ad-row banners, detaches
     * every stage layout and overlay, and resets the counters for the next opening.
     */
    private void clearViews() {
        if (config.adOffsetY == -1) {
            adController.setBannerAlignY(0, config.adGravity);
        } else {
            adController.setBannerAlignYFloat(0, config.adOffsetY);
        }
        for (int i = 0; i < adCount; i++) {
            adController.destroyBanner(adIds[i]);
        }
        for (int a = 0; a < stageLayouts.length; a++) {
            if (stageLayouts[a] != null) {
                stageLayouts[a].removeAllViews();
                if (stageLayouts[a].getParent() != null) {
                    ((FrameLayout) stageLayouts[a].getParent())
                            .removeView(stageLayouts[a]);
                }
                stageLayouts[a] = null;
                // Dropping the adapter means a later name change from promptName no longer tries
                // to refresh a removed list.
                adapter = null;
            }
            if (cardRows[a] != null) {
                cardRows[a] = null;
            }
        }
        if (bgImage != null) {
            activity.rootLayout.removeView(bgImage);
            bgImage = null;
        }
        for (int a = 0; a < 2; a++) {
            if (adButtons[a] != null) {
                // Both children (arrow and label) run endless pulse animations, which are stopped
                // before the views are removed.
                adButtons[a].getChildAt(0).clearAnimation();
                adButtons[a].getChildAt(1).clearAnimation();
                adButtons[a].removeAllViews();
                activity.rootLayout.removeView(adButtons[a]);
                adButtons[a] = null;
            }
        }
        if (closeLayout != null) {
            closeLayout.removeAllViews();
            activity.rootLayout.removeView(closeLayout);
            closeLayout = null;
        }
        // Resetting these makes the next opening start at the top of the list with no ad rows and
        // no pending arrow offset.
        adCount = 0;
        scrollOffset = 0;
        navOffset = 0;
    }

    /**
     * Draws the card layer on top of the frame: every card at its resting spot at 13% size, except
     * the one shown in the centre. Then either the tapped card, the award effects, or the card
     * flying back is drawn, followed by the buttons while a card is shown.
     */
    public void drawOverlay() {
        if (!running) return;
        renderer.setTranslation(0, 0);

        renderer.setViewport(0, 0, 100, 100);
        renderer.setColor(255, 255, 255, 255);
        // Cards, buttons and effects shown in the centre are raised by this much: 30 units on
        // tablets and 50 on phones. update uses the same value for its hit tests.
        int headerDy = (activity.isTablet ? -30 : -50);
        {
            for (int i = 0; i < textures.length; i++) {
                if (phase > 0 && i == activeCard) continue;
                if (i == hitCard) continue;
                // Corner offsets are half the card's source size times 0.13, with integer halving
                // first: 494/2 = 247 gives 32.11 across and 317/2 = 158 gives 20.54 down, so a
                // resting card is about 64 by 41 units.
                vertexBuf[0] = vertexBuf[2] = positions[i][0]
                        - baseRects[0][2] / 2 * .13f;
                vertexBuf[1] = vertexBuf[7] = positions[i][1]
                        - baseRects[0][3] / 2 * .13f;
                vertexBuf[4] = vertexBuf[6] = positions[i][0]
                        + baseRects[0][2] / 2 * .13f;
                vertexBuf[3] = vertexBuf[5] = positions[i][1]
                        + baseRects[0][3] / 2 * .13f;
                // Rotates the quad about the card's centre; the stored degrees become radians with
                // pi/180.
                storage.rotatePoints(
                        vertexBuf, positions[i][0], positions[i][1],
                        positions[i][2] * 3.1415927f / 180);
                // Cards not yet earned have no texture and are left out.
                if (textures[i] != null) {
                    renderer.drawGlyphWithTexcoords(textures[i], vertexBuf, 0, 0, baseRects[0][2],
                            baseRects[0][3]);
                }
            }
            // A tapped card is shown over a black layer at alpha 205. The layer reaches 44 units
            // past every edge so that offsets outside the game area are covered too.
            if (hitCard >= 0) {
                {
                    renderer.setColor(0, 0, 0, 205);
                    renderer.fillRect(-44, -44, GameContext.gameWidth + 88, GameContext.gameHeight + 88);
                }
                renderer.setColor(255, 255, 255, 255);
                {
                    // The top-left corner sits a quarter of the card's source size left of and
                    // above the raised centre: 494/4 = 123 and 317/4 = 79. The award card and the
                    // share buttons use the same anchor.
                    renderer.drawGlyphSized(
                            textures[hitCard],
                            GameContext.gameWidth / 2 - baseRects[0][2] / 4,
                            GameContext.gameHeight / 2 - baseRects[0][3] / 4 + headerDy,
                            1f, 1f);
                }

            } else {
                // Phase 1 (and 0) is the award display: dimmed screen, spinning rays, the card, a
                // pulsing glow, the congratulation text and sparkles.
                if (activeCard >= 0 && phase > 0) {
                    if (phase <= 1) {
                        {
                            renderer.setColor(0, 0, 0, 205);
                            renderer.fillRect(-44, -44, GameContext.gameWidth + 88, GameContext.gameHeight + 88);
                        }
                        renderer.applyBlend(1);
                        for (int i = 0; i < rays.length; i++) {
                            // Each ray flickers: its alpha is its base plus a random value below
                            // base/8+1. For example, base 80 gives 80 up to just under 91.
                            renderer.setColor(255, 255, 255,
                                    (int) (rays[i].alpha + storage.randomBelowFloat(rays[i].alpha / 8.0f + 1)));
                            // A ray is a strip from the screen centre out to x times half the
                            // strip width, with a half-thickness of y times a quarter of its
                            // height. With the 489 by 68 strip, x 0.7 gives about 171 units and y
                            // 1.0 a half-thickness of 17, and the strip is then turned by its
                            // angle about the centre.
                            vertexBuf[0] = vertexBuf[2] = (GameContext.gameWidth / 2);
                            vertexBuf[1] = vertexBuf[7] =
                                    (GameContext.gameHeight / 2)
                                            - (baseRects[7][3] / 4) * rays[i].y
                                            + headerDy;
                            vertexBuf[4] = vertexBuf[6] =
                                    (GameContext.gameWidth / 2) + (baseRects[7][2] / 2) * rays[i].x;
                            vertexBuf[3] = vertexBuf[5] =
                                    (GameContext.gameHeight / 2) + (baseRects[7][3] / 4) * rays[i].y
                                            + headerDy;
                            storage.rotatePoints(
                                    vertexBuf, GameContext.gameWidth / 2, GameContext.gameHeight / 2
                                            + headerDy,
                                    rays[i].angle * 3.1415927f / 180);
                            renderer.drawGlyphWithTexcoords(
                                    backgroundTex, vertexBuf, baseRects[7][0],
                                    baseRects[7][1], baseRects[7][2],
                                    baseRects[7][3]);
                        }
                        renderer.applyBlend(0);

                        renderer.setColor(255, 255, 255, 255);
                        {
                            renderer.drawGlyphSized(
                                    textures[activeCard],
                                    GameContext.gameWidth / 2 - baseRects[0][2] / 4,
                                    GameContext.gameHeight / 2 - baseRects[0][3] / 4 + headerDy,
                                    1f, 1f);
                        }
                        renderer.applyBlend(1);
                        {
                            // A faint cyan pulse: sin over each 80-frame cycle times 5 gives an
                            // alpha from 0 up to 5, peaking at frame 40 of the cycle.
                            renderer.setColor(100, 255, 255, (int) (Math.sin(frameCount % 80 * 3.1415927f / 80) * 5));

                            // Six copies of the card-sized glow, from 80% to 105% of half the
                            // source size, all centred on the card.
                            for (float f : new float[]{1.05f, 1.02f, 1.01f, 0.95f, 0.92f, 0.80f}) {
                                renderer.drawGlyph(
                                        backgroundTex,
                                        (GameContext.gameWidth / 2) - (baseRects[0][2] * f / 4),
                                        (GameContext.gameHeight / 2) - (baseRects[0][3] * f / 4)
                                                + headerDy,
                                        (baseRects[0][2] / 2 * f),
                                        (baseRects[0][3] / 2 * f),
                                        baseRects[0][0], baseRects[0][1],
                                        baseRects[0][2], baseRects[0][3]
                                );
                            }
                        }
                        renderer.applyBlend(0);

                        renderer.defaultFontSize = 16;

                        // The text is drawn nine times: eight black copies one unit off in each
                        // direction form an outline, and the last pass, at offset 0,0, draws the
                        // white face.
                        int[][] boxOffsets = {
                                {-1, -1}, {-1, 1}, {1, -1}, {1, 1},
                                {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {0, 0}};
                        int tabletDy = 0;
                        if (activity.isTablet) {
                            tabletDy = -70;
                        } else {
                            tabletDy = 0;
                        }
                        for (int j = 0; j < 9; j++) {
                            if (j == 8) {
                                renderer.setColor(255, 255, 255, 255);
                            } else {
                                renderer.setColor(0, 0, 0, 255);
                            }
                            if (GameContext.isJapanese) {
                                renderer.drawTextWithKey("ランキング上位入選", GameContext.gameWidth / 2 + boxOffsets[j][0], 110 + tabletDy + boxOffsets[j][1] + headerDy, 1, null);
                                renderer.drawTextWithKey("おめでとうございます！", GameContext.gameWidth / 2 + boxOffsets[j][0], 130 + tabletDy + boxOffsets[j][1] + headerDy, 1, null);
                            } else if (GameContext.isKorean) {
                                renderer.drawTextWithKey("랭킹 상위 진입", GameContext.gameWidth / 2 + boxOffsets[j][0], 110 + tabletDy + boxOffsets[j][1] + headerDy, 1, null);
                                renderer.drawTextWithKey("축하드립니다!!", GameContext.gameWidth / 2 + boxOffsets[j][0], 130 + tabletDy + boxOffsets[j][1] + headerDy, 1, null);
                            } else {
                                renderer.drawTextWithKey("Congratulations!", GameContext.gameWidth / 2 + boxOffsets[j][0], 110 + tabletDy + boxOffsets[j][1] + headerDy, 1, null);
                                renderer.drawTextWithKey("High score ranking!!", GameContext.gameWidth / 2 + boxOffsets[j][0], 130 + tabletDy + boxOffsets[j][1] + headerDy, 1, null);
                            }
                        }
                        renderer.applyBlend(1);
                        // Sparkle colours indexed by kind. update picks kind below rank+1, so a
                        // rank 6 card can use all seven colours while a rank 0 card uses only
                        // white.
                        int[][] colors = {
                                {255, 255, 255},
                                {255, 255, 0},
                                {255, 0, 255},
                                {0, 255, 255},
                                {0, 255, 0},
                                {0, 0, 255},
                                {255, 0, 0},};
                        for (int i = 0; i < stars.length; i++) {
                            if (stars[i].timer >= 0) {
                                // Each sparkle fades as its timer runs from 0 to 10: alpha 255 -
                                // timer*25.5, so timer 4 gives 153.
                                renderer.setColor(
                                        colors[stars[i].kind][0],
                                        colors[stars[i].kind][1],
                                        colors[stars[i].kind][2],
                                        255 - stars[i].timer * 255 / 10);
                                renderer.drawGlyph(
                                        backgroundTex,
                                        stars[i].x - (baseRects[6][2] / 2) * stars[i].scale / 100 / 2,
                                        stars[i].y - (baseRects[6][3] / 2) * stars[i].scale / 100 / 2
                                                + headerDy,
                                        (baseRects[6][2] / 2) * stars[i].scale / 100,
                                        (baseRects[6][3] / 2) * stars[i].scale / 100,
                                        baseRects[6][0], baseRects[6][1],
                                        baseRects[6][2], baseRects[6][3]);
                            }
                        }
                        renderer.applyBlend(0);
                    } else if (phase == 2) {
                        if (frameCount < 155) {
                            {
                                renderer.setColor(0, 0, 0, 205 / (1 + frameCount));
                                renderer.fillRect(-44, -44, GameContext.gameWidth + 88, GameContext.gameHeight + 88);
                            }
                        }

                        renderer.setColor(255,
                                255,
                                255, 255);
                        // size drops 5 per frame from 50 down to a floor of 13, matching the 0.13
                        // resting scale: frame 3 gives 35, and frame 8 onward gives 13. step stops
                        // at 8, the frame on which update ends phase 2.
                        float size = 50 - 5 * frameCount;
                        float step = frameCount;
                        if (size < 13) {
                            size = 13;
                        }
                        if (step > 8) {
                            step = 8;
                        }
                        // At step 0, approach is 10 and wiggle 0, so the card is at the raised
                        // centre unrotated. At step 8, sin(pi/2) = 1 gives approach 0 and the full
                        // resting angle, so the card lands exactly on its position; at step 4,
                        // approach is about 2.93.
                        float wiggle = (float) (Math.sin(step * step * 3.1415927f / 128)
                                * positions[activeCard][2]);
                        float approach = (float) (10 - Math.sin(step * 3.1415927f / 16) * 10);
                        float positionX = ((GameContext.gameWidth / 2) - positions[activeCard][0])
                                * approach / 10
                                + positions[activeCard][0];
                        float positionY = ((GameContext.gameHeight / 2) - positions[activeCard][1]
                                + headerDy) * approach / 10
                                + positions[activeCard][1];
                        vertexBuf[0] = vertexBuf[2] = positionX
                                - baseRects[0][2] / 2 * size / 100;
                        vertexBuf[1] = vertexBuf[7] = positionY
                                - baseRects[0][3] / 2 * size / 100;
                        vertexBuf[4] = vertexBuf[6] = positionX
                                + baseRects[0][2] / 2 * size / 100;
                        vertexBuf[3] = vertexBuf[5] = positionY
                                + baseRects[0][3] / 2 * size / 100;
                        storage.rotatePoints(vertexBuf, positionX, positionY,
                                wiggle * 3.1415927f / 180);
                        renderer.drawGlyphWithTexcoords(
                                textures[activeCard], vertexBuf, 0, 0,
                                baseRects[0][2], baseRects[0][3]);
                    }
                }
            }

            // The buttons and captions are shown both for a tapped card and during the award,
            // never during the return flight.
            if (hitCard >= 0 || (activeCard >= 0 && phase == 1)) {
                {
                    int[][] boxOffsets = {
                            {-1, -1}, {-1, 1}, {1, -1}, {1, 1},
                            {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {0, 0}};
                    for (int a = 0; a < Analytics.rowCount(boxOffsets); a++) {
                        renderer.defaultFontSize = 12;
                        if (a == Analytics.rowCount(boxOffsets) - 1) {
                            renderer.setColor(255, 255, 255, 255);
                        } else {
                            renderer.setColor(0, 0, 0, 255);
                        }
                        if (GameContext.isJapanese) {
                            renderer.drawTextAligned(
                                    activity.imageShareEnabled ? "(カードの画像を送れます)" : "(カードの画像でつぶやきます)",
                                    GameContext.gameWidth / 2 + boxOffsets[a][0],
                                    GameContext.gameHeight / 2 + baseRects[0][3] / 4 + 10 + headerDy + Analytics.buttonRects[0][3] / 2 + 5, 1);
                        } else if (GameContext.isKorean) {
                            renderer.drawText(
                                    "(이미지 첨부해서 Tweet하기)",
                                    GameContext.gameWidth * .5f - 70 + boxOffsets[a][0],
                                    GameContext.gameHeight / 2 + baseRects[0][3] / 4 + 10 + headerDy + Analytics.buttonRects[0][3] / 2 + 5);
                        } else {
                            // 海外
                            renderer.drawText(
                                    "<Tweet with the picture>",
                                    GameContext.gameWidth * .5f - 67 + boxOffsets[a][0],
                                    GameContext.gameHeight / 2 + baseRects[0][3] / 4 + 10 + headerDy + Analytics.buttonRects[0][3] / 2 + 5);

                        }
                        if (shareText != null) {
                            // The last pass (the white one) draws the share text in a pulsing
                            // colour; the outline passes keep the outline colour.
                            if (a == Analytics.rowCount(boxOffsets) - 1) {
                                if (frameCount % 60 < 40) {
                                    renderer.setColorFromDouble(
                                            255, 255, 255, 255
                                                    - Math.sin(frameCount % 60 * 3.1415927f / 80) * 200);
                                } else {
                                    renderer.setColorFromDouble(
                                            255, 255, 255,
                                            Math.sin((frameCount % 60 - 40) * 3.1415927f / 40) * 200 + 55);
                                }
                            }
                            renderer.defaultFontSize = 16;
                            sceneController.drawLabel(
                                    shareText,
                                    (GameContext.gameWidth * 1 / 2) + boxOffsets[a][0],
                                    (GameContext.gameHeight / 2) + baseRects[0][3] / 4
                                            + 10 + headerDy
                                            + Analytics.buttonRects[0][3] / 2 + 5 + 20, "Arial-BoldMT", "2");
                        }
                        // Without a player name, a hint near the card blinks (40 of every 60
                        // frames); tapping the card opens the name dialog.
                        if (activity.userName == null || activity.userName.length() == 0) {
                            renderer.defaultFontSize = 14;
                            if (frameCount % 60 < 40) {
                                sceneController.drawLabel(
                                        GameContext.isJapanese ? "タップで名前入力"
                                                : "imput your name",
                                        30 + (GameContext.gameWidth * 1 / 2
                                                + boxOffsets[a][0]),
                                        (GameContext.gameHeight / 2) + 28 + headerDy
                                                + boxOffsets[a][1], null, "2");
                            }
                        }
                    }
                    // Horizontal centre of the tweet button as a fraction of the width: 0.5 when
                    // alone, otherwise 3.5/9 on tablets and 3/9 on phones, next to the image-share
                    // button. The hit box in update uses the same fractions, so they must change
                    // together.
                    float share = 0.5f;
                    if (activity.imageShareEnabled) {
                        share = activity.isTablet ? 0.3888889f : 0.33333334f;
                    }
                    // A pressed button is drawn grey for the frames in which its clickState is
                    // non-zero.
                    if (clickState[0] == 0) {
                        renderer.setColor(255, 255, 255, 255);
                    } else {
                        renderer.setColor(155, 155, 155, 255);
                    }
                    if (GameContext.isJapanese) {
                        renderer.drawGlyph(
                                sceneController.uiTexture,
                                (GameContext.gameWidth * share
                                        - Analytics.buttonRects[0][2] / 4),
                                (GameContext.gameHeight / 2 + baseRects[0][3] / 4 + 10 + headerDy),
                                Analytics.buttonRects[0][2] / 2, Analytics.buttonRects[0][3] / 2,
                                Analytics.buttonRects[0][0], Analytics.buttonRects[0][1],
                                Analytics.buttonRects[0][2], Analytics.buttonRects[0][3]);
                    } else {
                        renderer.drawGlyph(
                                sceneController.uiTexture,
                                (GameContext.gameWidth * share
                                        - Analytics.buttonRects[1][2] / 4),
                                (GameContext.gameHeight / 2 + baseRects[0][3] / 4 + 10 + headerDy),
                                Analytics.buttonRects[1][2] / 2, Analytics.buttonRects[1][3] / 2,
                                Analytics.buttonRects[1][0], Analytics.buttonRects[1][1],
                                Analytics.buttonRects[1][2], Analytics.buttonRects[1][3]);
                    }
                    if (clickState[2] == 0) {
                        renderer.setColor(255, 255, 255, 255);
                    } else {
                        renderer.setColor(155, 155, 155, 255);
                    }
                    // The image-share button appears only when imageShareEnabled, at 5.5/9 of the
                    // width on tablets and 6/9 on phones.
                    if (activity.imageShareEnabled) {
                        renderer.drawGlyph(
                                sceneController.uiTexture,
                                (GameContext.gameWidth * (activity.isTablet ? 5.5f : 6f) / 9
                                        - Analytics.buttonRects[6][2] / 4),
                                (GameContext.gameHeight / 2 + baseRects[0][3] / 4 + 10 + headerDy),
                                Analytics.buttonRects[6][2] / 2, Analytics.buttonRects[6][3] / 2,
                                Analytics.buttonRects[6][0], Analytics.buttonRects[6][1],
                                Analytics.buttonRects[6][2], Analytics.buttonRects[6][3]);
                    }
                    // Close button at the card's top-right corner, just above it; update tests the
                    // same box and calls finishPick.
                    renderer.setColor(255, 255, 255, 255);
                    renderer.drawGlyph(
                            sceneController.uiTexture,
                            (GameContext.gameWidth / 2 + baseRects[0][2] / 4 - 10),
                            (GameContext.gameHeight / 2 - baseRects[0][3] / 4
                                    - Analytics.buttonRects[2][3] / 2 + headerDy),
                            Analytics.buttonRects[2][2] / 2, Analytics.buttonRects[2][3] / 2,
                            Analytics.buttonRects[2][0], Analytics.buttonRects[2][1],
                            Analytics.buttonRects[2][2], Analytics.buttonRects[2][3]);
                }
            }
        }
    }

    /**
     * Per-frame logic: runs a queued award check, rebuilds the cards after a name change, times
     * button feedback, handles taps on a shown card's buttons or on a resting card, advances the
     * award effects, and ends the return flight.
     */
    public void update() {
        if (!running) return;
        {
            // No card was awarded: the queued values are cleared, the wall ad closed and the ad
            // icon shown again, and the tip dialog may appear with a cut-in ad allowed.
            if (rankQueued) {
                if (!tryRecordRank(cardHits[activeCard],
                        cardTotals[activeCard], cardScores[activeCard],
                        activeCard)) {
                    cardHits[activeCard] = -1;
                    cardScores[activeCard] = -1;
                    cardTotals[activeCard] = -1;
                    activeCard = -1;
                    if (activity.adController.wallShown)
                        activity.adController.close();
                    activity.adController.showAdIcon();
                    showTipDialog(true);
                }
                rankQueued = false;
            }
            idleTicks++;
            // lastName is cleared before reloading, so the rebuild happens only once per name
            // change.
            if (!(lastName == null) && !lastName.equals(activity.userName)) {
                lastName = null;
                reloadAll();
            }
            int headerDy = (activity.isTablet ? -30 : -50);
            // A press sets clickState to 1. It then counts up each frame, and the post-increment
            // test resets it to 0 once the value read exceeds 5, giving about six grey frames.
            for (int i = 0; i < 3; i++) {
                if (clickState[i] > 0) {
                    if (clickState[i]++ > 5) {
                        clickState[i] = 0;
                    }
                }
            }
            frameCount++;
            // While a card is shown outside the ranking screen, banner 0 is hidden if an ad is
            // running.
            if (hitCard >= 0 || (activeCard >= 0 && phase == 1)) {
                if ((!sceneController.rankingOpen) && activity.adController.isAdRunning())
                    activity.adController.setBannerHidden(0, true);
                // The buttons act on the tapped card if there is one, otherwise on the card being
                // awarded.
                final int card = hitCard < 0 ? activeCard : hitCard;
                // Buttons ignore input for the first eight frames of a shown card (frameCount must
                // exceed 7), and only after a press made while the card was shown.
                if (frameCount > 7) {
                    if (dragged) {
                        {
                            // Hit box of the tweet button: half its source size, placed at the
                            // same x and y that drawOverlay draws it at.
                            int tx = (int) (GameContext.gameWidth / 2 - Analytics.buttonRects[0][2] / 4);
                            int ty = (int) (((GameContext.gameHeight / 2)
                                    + (baseRects[0][3] / 4) + 10) + headerDy);
                            if (activity.imageShareEnabled) {
                                tx = (int) (GameContext.gameWidth * (activity.isTablet ? 3.5f : 3f) / 9
                                        - Analytics.buttonRects[0][2] / 4);
                            }
                            int fx = Analytics.buttonRects[0][2] / 2;
                            int fy = Analytics.buttonRects[0][3] / 2;
                            if (tx <= touchPos.x && touchPos.x <= tx + fx) {
                                if (ty <= touchPos.y && touchPos.y <= ty + fy) {
                                    soundPlayer.play(sceneController.clickSound);
                                    // With appPass set, a yes/no dialog about leaving the app
                                    // comes first, and the tweet is sent only from its action.
                                    if (activity.config.appPass) {
                                        storage.enqueueDialog(new AppUtilities.MessageDialogItem("外部サイトへの接続", "App Pass外サイトへ接続します。\nよろしいですか？", "はい", "いいえ", null) {
                                            @Override
                                            public void onAction() {
                                                tweetCard(card);
                                            }
                                        });
                                    } else {
                                        tweetCard(card);
                                    }
                                    clickState[0] = 1;
                                    // The press point is moved off the button so the same press is
                                    // not handled again next frame.
                                    touchPos.y = touchPos.x = 0;
                                }
                            }
                        }
                        {
                            // The image-share button box; it is tested only when
                            // imageShareEnabled, matching when drawOverlay draws it.
                            int tx = ((int) (GameContext.gameWidth * (activity.isTablet ? 5.5f : 6f) / 9
                                    - Analytics.buttonRects[6][2] / 4));
                            int ty = ((int) ((GameContext.gameHeight / 2)
                                    + (baseRects[0][3] / 4) + 10 + headerDy));
                            int fx = Analytics.buttonRects[6][2] / 2;
                            int fy = Analytics.buttonRects[6][3] / 2;
                            if (activity.imageShareEnabled) {
                                if (tx <= touchPos.x && touchPos.x <= tx + fx) {
                                    if (ty <= touchPos.y && touchPos.y <= ty + fy) {
                                        DebugLog.log("cardBitmap_MODE_WORLD_READABLE??", storage.readPrefInt("cardBitmap_MODE_WORLD_READABLE", "gkc" + card, 0));
                                        soundPlayer.play(sceneController.clickSound);
                                        if (activity.config.appPass) {
                                            storage.enqueueDialog(new AppUtilities.MessageDialogItem("外部サイトへの接続", "App Pass外サイトへ接続します。\nよろしいですか？", "はい", "いいえ", null) {
                                                @Override
                                                public void onAction() {
                                                    // The card image is rendered again and saved as
                                                    // "gkc"+card before sharing, so the share always
                                                    // uses the current name and score.
                                                    saveBitmap("gkc" + card, renderCardBitmap(cardScores[card], cardRanks[card], card));
                                                    storage.shareLineImage("gkc" + card);
                                                }
                                            });
                                        } else {
                                            saveBitmap("gkc" + card, renderCardBitmap(cardScores[card], cardRanks[card], card));
                                            storage.shareLineImage("gkc" + card);
                                        }
                                        clickState[2] = 1;
                                        touchPos.y = touchPos.x = 0;
                                    }
                                }
                            }
                        }
                        {
                            // The close button box above the card's top-right corner; a hit calls
                            // finishPick, and the press is set to -999 so nothing else reacts to
                            // it.
                            int tx = (int) (GameContext.gameWidth / 2 + baseRects[0][2] / 4 - 10);
                            int ty = (int) (GameContext.gameHeight / 2 - baseRects[0][3] / 4 - Analytics.buttonRects[2][3] / 2 + headerDy);

                            int fx = Analytics.buttonRects[2][2] / 2;
                            int fy = Analytics.buttonRects[2][3] / 2;

                            if (tx <= touchPos.x && touchPos.x <= tx + fx) {
                                if (ty <= touchPos.y && touchPos.y <= ty + fy) {
                                    finishPick();
                                    touchPos.x = touchPos.y = -999;
                                }
                            }
                        }
                        // A tap on the card image itself opens the name dialog. promptName waits
                        // 30 frames between openings; the tap is used up, as the buttons' are.
                        if (activity.geometry.pointInRect(touchPos.x, touchPos.y,
                                GameContext.gameWidth / 2 - baseRects[0][2] / 4,
                                GameContext.gameHeight / 2 - baseRects[0][3] / 4 + headerDy,
                                baseRects[0][2] / 2, baseRects[0][3] / 2)) {
                            promptName();
                            touchPos.x = touchPos.y = -999;
                        }
                    }
                }
            } else {
                // With no card shown, a tap (release within 10 units of the press) within 30 units
                // of an earned card's centre opens it as phase 3. For example, a card at 100,200
                // and a tap at 120,215 give 400+225 = 625, which is below 900 and counts as a hit.
                if (phase < 0 && hitCard < 0 && activeCard < 0 && running
                        && storage.distanceBetweenPoints(lastTouch, touchPos) < 10) {
                    hitCard = -1;
                    for (int i = 0; i < textures.length; i++) {
                        if (cardRanks[i] >= 0) {
                            if ((positions[i][0] - touchPos.x)
                                    * (positions[i][0] - touchPos.x)
                                    + (positions[i][1] - touchPos.y)
                                    * (positions[i][1] - touchPos.y) < 30 * 30) {
                                activity.soundManager.play(sceneController.clickSound);
                                hitCard = i;
                                frameCount = 0;
                                phase = 3;
                                // Music is paused while a tapped card is viewed; finishPick
                                // resumes it because bgmPaused is set.
                                if (activity.music.isPlaying() || activity.music.isStarted()) {
                                    bgmPaused = true;
                                    storage.pauseBgm();
                                }
                                break;
                            }
                        }
                    }
                    // The release is consumed whether or not a card was hit.
                    lastTouch.x = lastTouch.y = -999;
                }
            }
            if (activeCard >= 0) {
                if (phase <= 1) {
                    // A sparkle starts every 10 - rank/2 frames: every 10 frames for rank 0 and
                    // every 7 for rank 6. It lands at a random spot within a box 1.2 times the
                    // card's shown size around the centre, with scale from 100 up to 149+20*rank
                    // percent.
                    if (frameCount % (10 - cardRanks[activeCard] / 2) == 0) {
                        for (int a = 0; a < stars.length; a++) {
                            if (stars[a].timer == -1) {
                                stars[a].timer = 0;
                                stars[a].x = (GameContext.gameWidth / 2)
                                        + baseRects[0][2] * 1.2f / 4
                                        - storage.randomBelowFloat(baseRects[0][2] * 1.2f / 2);
                                stars[a].y = (GameContext.gameHeight / 2)
                                        + baseRects[0][3] * 1.2f / 4
                                        - storage.randomBelowFloat(baseRects[0][3] * 1.2f / 2);
                                stars[a].scale = storage.randomBelow(50 + cardRanks[activeCard] * 20) + 100;
                                stars[a].kind = storage.randomBelow(cardRanks[activeCard] + 1);
                                // Only one free sparkle is started per spawn frame; if all ten are
                                // busy, none starts.
                                break;
                            }
                        }

                    }
                    for (int a = 0; a < rays.length; a++) {
                        // Rays turn by spin*direction*0.01 degrees per frame, so at most 0.09
                        // degrees in either direction.
                        rays[a].angle += rays[a].spin * rays[a].direction * 0.01f;
                    }

                    for (int a = 0; a < stars.length; a++) {
                        if (stars[a].timer >= 0) {
                            stars[a].timer++;
                            // A sparkle lives for timer values 0 to 10 and is then freed with -1.
                            if (stars[a].timer > 10) {
                                stars[a].timer = -1;
                            }
                        }
                    }
                } else if (phase == 2) {
                    // After eight frames of the return flight, the card is back in place. The
                    // shown state is cleared before the callbacks run, and a cut-in ad is shown
                    // when onCardClosed returns false.
                    if (frameCount > 7) {
                        phase = -1;
                        int card = activeCard;
                        activeCard = -1;
                        if (!sceneController.onCardClosed(card, true)) {
                            activity.adController.showCutinAd();
                        }
                        sceneController.onCardDone(card, true);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the texture of every earned card with a non-negative score from its rendered image.
     * The effects texture is reloaded only when one is already held.
     */
    public void reloadTextures() {
        for (int i = 0; i < textures.length; i++) {
            DebugLog.log("makeTexture", i, cardRanks[i], cardScores[i]);
            if (cardRanks[i] >= 0 && cardScores[i] >= 0) {
                textures[i] = new Texture(renderer, renderCardBitmap(cardScores[i], cardRanks[i], i));
            }
        }
        if (backgroundTex != null) {
            Context c = activity.activity.getApplicationContext();
            backgroundTex = new Texture(renderer, c, "r000");
        }
    }

    /**
     * Loads card i's saved tier and score into cardRanks and cardScores, leaving both at -1 unless
     * the tier is at least 0 and the score is a non-negative number. Legacy files without the
     * saveKey prefix are first copied once under the prefixed names, guarded by the
     * "checkGKoldDataToNew"+i preference.
     */
    private void loadCardState(int i) {
        cardRanks[i] = -1;
        cardScores[i] = -1;
        if ((config.saveKey.equals(config.legacySaveKey)
                || config.legacySaveKey.length() == 0)
                && storage.readPrefIntOrUnset(
                config.saveKey,
                "checkGKoldDataToNew" + i) != 1) {
            Number r = storage.readNumberFromFile("rcR" + i);
            if (r != null) {
                storage.writeIntToFile(config.saveKey
                        + "rcR" + i, r.intValue());
            }
            Number s = storage.readNumberFromFile("rcS" + i);
            if (s != null) {
                storage.writeStringToFile(config.saveKey
                        + "rcS" + i, s.intValue() + "");
            }
            // The string form of the old score is written after the numeric one, so it wins when
            // both exist.
            String ss = storage.readStringFromFile("rcS" + i
                    + "_string");
            if (ss != null) {
                storage.writeStringToFile(config.saveKey
                        + "rcS" + i, ss);
            }
            // Setting the guard to 1 makes the migration run only once per card.
            storage.writePrefInt(
                    config.saveKey,
                    "checkGKoldDataToNew" + i, 1);
        }
        Number r = storage.readNumberFromFile(config.saveKey
                + "rcR" + i);
        String s = storage.readStringFromFile(config.saveKey
                + "rcS" + i);
        if (r != null && r.intValue() >= 0
                && s != null && Analytics.isNumeric(s)
                && Long.parseLong(s) >= 0) {
            cardRanks[i] = r.intValue();
            cardScores[i] = Long.parseLong(s);
        }
    }

    /**
     * Closes whatever card is shown. An awarded card starts the phase 2 return flight, which
     * update finishes; a tapped card closes at once. Music resumes only if this screen paused it,
     * and the effects texture is freed because tryRecordRank recreates it.
     */
    public void finishPick() {
        frameCount = 0;
        if (activity.adController.wallShown)
            activity.adController.close();
        if (bgmPaused) {
            storage.resumeBgm();
            bgmPaused = false;
        }
        if (activeCard >= 0) {
            phase = 2;
        } else {
            int card = hitCard;
            phase = -1;
            hitCard = -1;
            sceneController.onCardClosed(card, false);
        }
        if (backgroundTex != null) {
            backgroundTex.deleteTexture();
            backgroundTex = null;
        }
        activity.soundManager.play(sceneController.clickSound);
    }

    /**
     * Clears every card texture and reloads tiers and scores from storage before rebuilding the
     * textures, for example after the player's name changed.
     */
    public void reloadAll() {
        for (int i = 0; i < textures.length; i++) {
            textures[i] = null;
            loadCardState(i);
        }
        reloadTextures();
    }

    /**
     * Must be called before any other method. It takes the shared services from context, sizes
     * every per-stage array to config.stageCount, clears the request flags and reads the saved
     * view and tip counters.
     */
    public void bindActivity(GameContext context) {
        activity = context;
        config = activity.config;

        storage = activity.utils;
        renderer = activity.textRenderer;
        sceneController = activity.game;
        soundPlayer = activity.soundManager;
        adController = activity.adController;
        myRankings = new int[config.stageCount];
        scores = new long[config.stageCount];
        previousScores = new long[config.stageCount];
        totalUsers = new int[config.stageCount];
        stageLayouts = new FrameLayout[config.stageCount];
        cardRows = new CardRow[config.stageCount][];
        stageCardCounts = new int[config.stageCount];
        rankRequested = new boolean[config.stageCount];
        rankFailed = new boolean[config.stageCount];
        rankLoaded = new boolean[config.stageCount];
        for (int i = 0; i < config.stageCount; i++) {
            rankLoaded[i] = rankFailed[i] =
                    rankRequested[i] = false;
        }
        viewCount = storage.readPrefInt("game_count", "rankViewCount", 0);
        alertCount = storage.readPrefInt("game_count", "rankCardDiscAlertStat", 0);
        // Prepares the texture slots that loadRanking later fills with loadTextures.
        sceneController.prepareTextures(texSlots, 1, "l");
    }

    /**
     * Rank card tip. alertCount below 0 means "never show again", 0 means first time (plain alert)
     * and every 5th time shows the dialog with the opt-out button. allowCutin allows an
     * interstitial on the other counts.
     */
    void showTipDialog(boolean allowCutin) {
        String title, msg, close, never;
        if (GameContext.isJapanese) {
            title = "ランクカード";
            msg = "ランキング TOP 50％ 以上で\nいろんなカードがもらえるよ!\n\nランキング上位で\n目指せッ豪華フェニックスカード!!";
            close = "とじる";
            never = "もう表示しない";
        } else {
            title = "TIPS";
            msg = "If you Just Top Ranking 50% Over \nyou will be get the RANK CARD!!";
            close = "close";
            never = "no more show";
        }
        // Below 0 no tip appears, but a cut-in ad is still counted.
        if (alertCount < 0) {
            activity.adController.countCutinGame();
        } else if (alertCount == 0) {
            storage.createInfoDialog(title, msg);
        } else if (alertCount % 5 == 0) {
            storage.enqueueDialog(new AppUtilities.MessageDialogItem(title,
                    msg, close, never, null) {
                @Override
                public void onCancel2() {
                    alertCount = -1;
                    storage.writePrefInt("game_count",
                            "rankCardDiscAlertStat", -1);
                }
            });
        } else {
            if (allowCutin) {
                activity.adController.countCutinGame();
            }
        }
        // Only non-negative counts advance and are saved. For example, count 4 counts a cut-in (if
        // allowed) and becomes 5, so the next call shows the opt-out dialog. renderCardBitmap also
        // sets the count to -1 for good once any card image is drawn.
        if (alertCount >= 0) {
            alertCount++;
            storage.writePrefInt("game_count", "rankCardDiscAlertStat",
                    alertCount);
        }
    }

    /**
     * Sets the alpha of the side buttons: child 0 is the arrow and child 1 the "pr" label, with
     * 170 shown and 0 hidden. In limitedMode everything is hidden. The left label shows on the
     * first stage and the right one on the last; without a wall ad, the arrow and label at an end
     * are hidden as well.
     */
    private void updateArrows(int stage) {
        if (!activity.config.limitedMode) {
            GameContext.setImageAlpha((ImageView) adButtons[0].getChildAt(0), 170);
            GameContext.setImageAlpha((ImageView) adButtons[1].getChildAt(0), 170);
        } else {
            GameContext.setImageAlpha((ImageView) adButtons[0].getChildAt(0), 0);
            GameContext.setImageAlpha((ImageView) adButtons[0].getChildAt(1), 0);
            GameContext.setImageAlpha((ImageView) adButtons[1].getChildAt(0), 0);
            GameContext.setImageAlpha((ImageView) adButtons[1].getChildAt(1), 0);
            return;
        }
        if (config.stageOrder[stage] == 0) {
            GameContext.setImageAlpha((ImageView) adButtons[0].getChildAt(1), 170);
        } else {
            GameContext.setImageAlpha((ImageView) adButtons[0].getChildAt(1), 0);
        }
        if (config.stageOrder[stage] >= (maxStage - 1)) {
            GameContext.setImageAlpha((ImageView) adButtons[1].getChildAt(1), 170);
        } else {
            GameContext.setImageAlpha((ImageView) adButtons[1].getChildAt(1), 0);
        }
        if (!adController.hasWallAd()) {
            {
                if (config.stageOrder[stage] == 0) {
                    GameContext.setImageAlpha((ImageView) adButtons[0].getChildAt(0), 0);
                    GameContext.setImageAlpha((ImageView) adButtons[0].getChildAt(1), 0);
                }
                if (config.stageOrder[stage] >= (maxStage - 1)) {
                    GameContext.setImageAlpha((ImageView) adButtons[1].getChildAt(0), 0);
                    GameContext.setImageAlpha((ImageView) adButtons[1].getChildAt(1), 0);
                }
            }
        }
    }

    /**
     * Turns a placing into a card tier and starts the award when it beats what is saved. Example:
     * placing 12 of 100 is 12%, which is at most 15 and above 10, so tier 2; 1 of 2000 is 0.05%,
     * so tier 6; 60 of 100 is above 50%, so no card. It returns true only when a card was awarded
     * and phase 1 started.
     */
    private boolean tryRecordRank(int rank, int allUserNum,
                                  long myScore, int card) {
        bestPercent = 100;
        if (rank > 0 && allUserNum > 0) {
            float percent = (100.0f * rank) / allUserNum;
            float[] numAry = {50, 30, 15, 10, 5, 1, 0.1f, 0};
            int selectType = -1;
            for (int a = 0; a < numAry.length - 1; a++) {
                if (percent <= numAry[a] && numAry[a + 1] < percent) {
                    selectType = a;
                    break;
                }
            }
            bestPercent = percent;
            if (selectType >= 0) {
                if (selectType > 6) selectType = 6;
                Number r = storage.readNumberFromFile(config.saveKey
                        + "rcR" + card);
                // A saved tier higher than the new one, or a saved score at least as high as the
                // new one, keeps the old card, except in debug builds.
                if (r != null && r.intValue() > selectType) {
                    System.out.println("cardRank cardRank "
                            + r.intValue());
                    if (!AppConfig.debug) {
                        return false;
                    }
                }
                String savedScore = storage.readStringFromFile(config.saveKey
                        + "rcS" + card);
                if (savedScore != null && Analytics.isNumeric(savedScore) && (Long
                        .parseLong(savedScore) >= myScore)) {
                    System.out.println("cardRank cardRank " + Long.parseLong(savedScore));
                    if (!AppConfig.debug) {
                        return false;
                    }
                }
                // The new tier and score are saved before the animation starts, so they survive
                // even if the screen is left during it.
                storage.writeIntToFile(config.saveKey
                        + "rcR" + card, selectType);
                storage.writeStringToFile(config.saveKey
                        + "rcS" + card, "" + myScore);
                frameCount = 0;
                cardRanks[card] = selectType;
                phase = 1;
                {
                    {
                        for (int i = 0; i < stars.length; i++) {
                            stars[i] = new Spark();
                            stars[i].timer = -1;
                        }
                        for (int i = 0; i < rays.length; i++) {
                            rays[i] = new Particle();
                            // Random ray settings: spin 0 to 9, direction -1 or +1, angle 0 to 359
                            // degrees, base alpha 20 to 84, length 0.60 to 0.79, thickness 0.30 to
                            // 1.29.
                            rays[i].spin = storage.randomBelow(10);
                            rays[i].direction = 1 - storage.randomBelow(2) * 2;
                            rays[i].angle = storage.randomBelow(360);
                            rays[i].alpha = storage.randomBelow(65) + 20;
                            rays[i].x = (storage.randomBelow(20) + 60.0f) / 100;
                            rays[i].y = (storage.randomBelow(100) + 30.0f) / 100;
                        }
                    }
                }
                // The image is built with activeCard, so callers must have set activeCard to card
                // first, as queueRank does.
                Bitmap bitmap = renderCardBitmap(cardScores[activeCard],
                        cardRanks[activeCard], activeCard);

                Context c = activity.activity.getApplicationContext();
                if (backgroundTex == null) {
                    backgroundTex = new Texture(renderer, c, "r000");
                }
                if (textures[activeCard] != null) textures[activeCard].deleteTexture();
                textures[activeCard] = new Texture(renderer, bitmap);
                // awardSoundId is -1 until loadAwardSound has loaded a sound, so no sound plays
                // before that.
                if (awardSoundId != -1) activity.soundManager.play(awardSoundId);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Stores a placing for card and defers the check: update runs tryRecordRank on its next frame,
     * because rankQueued and running are set here.
     */
    public void queueRank(int rank, int allUserNum, long myScore, int card, boolean fromres) {
        activeCard = card;
        cardHits[card] = rank;
        cardScores[card] = myScore;
        cardTotals[card] = allUserNum;
        rankQueued = true;
        running = true;
    }

    /**
     * Runs the award check at once instead of on the next frame. Without an award it clears the
     * card's queued values, tells sceneController the card is done and counts a cut-in ad. It
     * returns the percent placing, for example 12.0 for placing 12 of 100, or 100 when no valid
     * placing was given.
     */
    public float evaluateRank(int rank, int allUserNum, long myScore, int card) {
        queueRank(rank, allUserNum, myScore, card, false);
        rankQueued = false;
        tryRecordRank(rank, allUserNum, myScore, card);
        if (phase != 1) {
            cardHits[card] = -1;
            cardScores[card] = -1;
            cardTotals[card] = -1;
            activeCard = -1;
            sceneController.onCardDone(card, false);
            adController.countCutinGame();
        }
        return bestPercent;
    }

    /**
     * Sends this stage's score to the server for the player's own placing only; the
     * RankingCallback object receives the reply together with the loading token.
     */
    public void requestMyRank(long score, final int stage) {
        scores[stage] = score;
        int token = storage.beginLoading();
        selectedRank = -1;
        Analytics.HttpRequest http = new RankingCallback(this,
                "rankingOnlyMyRank.php", token, stage, score);
        Analytics.prepareRequest(activity, http);
        http.addParam("scoreNo", "score"
                + (stage + 1));
        http.addParam("score", "" + score);
        http.send();
    }

    public void setShareText(String text) {
        shareText = text;
    }

    /**
     * Degrees are turned into radians only at draw time.
     */
    public void setPosition(int card, float x, float y,
                            float degree) {
        positions[card][0] = x;
        positions[card][1] = y;
        positions[card][2] = degree;
    }

    public void setRunning(boolean b) {
        running = b;
    }

    /**
     * Loads the sound under soundId and remembers the id so tryRecordRank can play it.
     */
    public void loadAwardSound(String filename, int soundId) {
        activity.soundManager.loadSound(filename, soundId);
        awardSoundId = soundId;
    }

    /**
     * Counts high scores and sometimes suggests the ranking. It shows after every 20th call, or
     * every 10th detailed call, and only for cards not earned yet. promptCount starts at -20 after
     * loadRanking, so the first 20 calls after it stay silent.
     */
    public boolean maybePrompt(int card, String msg, boolean detailed) {
        promptCount++;
        if (detailed) detailedCount++;
        if (!storage.hasCurrentDialog()) {
            // Example: with promptCount 0 after many calls, the prompt can show when no dialog is
            // open and the card is not earned; a detailed call also qualifies when it is the 10th,
            // 20th and so on.
            if (promptCount >= 0
                    && (promptCount % 20 == 0 || detailed && detailedCount % 10 == 0)
                    && cardRanks[card] == -1) {
                String title, text;
                if (GameContext.isJapanese) {
                    title = "☆ ハイスコアおめでとう ☆";
                    text = "＜ランキング＞で\nあなたの世界ランクを見てみよう！\nTOP50％以上の入賞から\nいろんな【ランクカード】が\nもらえるよ！";
                } else {
                    title = "You get Hi-SCORE !!";
                    text = "Go <RANKING> !!\nVarious [rank cards] will be given\nas a reward for top 50%!";
                }
                if (GameContext.isKorean) {
                    // 한국
                    text = "<RANKING>에서\n당신의 순위를 확인해 볼까요!\nTOP 50% 이상이 되면\n여러가지 【랭킹 카드】도\n받을 수 있어요!";
                }
                // Only detailed calls get a title; the caller's message, if any, is added below
                // the standard text.
                storage.createInfoDialog(detailed ? title : null, msg != null ? text + "\n" + msg : text);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds card artwork as a new 494 by 317 bitmap: the "r00"+rank drawable cropped to
     * baseRects[0], then three lines (game title, player name, stage name with score) with a
     * shadow, and an extra outline for rank 6. Rendering any card also switches the tip dialog off
     * for good.
     */
    private Bitmap renderCardBitmap(long score, int rank, int card) {
        if (alertCount >= 0) {
            alertCount = -1;
            storage.writePrefInt("game_count", "rankCardDiscAlertStat", -1);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        Context c = activity.activity.getApplicationContext();

        Bitmap src = BitmapFactory.decodeResource(c.getResources(),
                c.getResources().getIdentifier("r00" + rank, "drawable", c.getPackageName())
                , opts);

        // Dividing by 1 leaves the values unchanged, so the crop equals the card region in
        // baseRects.
        int x = baseRects[0][0] / 1;
        int y = baseRects[0][1] / 1;
        int x2 = baseRects[0][2] / 1;
        int y2 = baseRects[0][3] / 1;

        Bitmap img = Bitmap.createBitmap(x2, y2,
                Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(img);
        cv.drawBitmap(src, new Rect(x, y, x + x2, y + y2),
                new Rect(0, 0, x2, y2), null);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(renderer.getTypeface(null));
        paint.setARGB(255, 255, 0, 0);
        String titleLine = "" + (GameContext.isJapanese ? config.titleJa : config.titleEn) + "";
        String nameLine = "";
        // Without a name, a single space keeps the name line present but blank.
        if (activity.userName.equals("")) {
            nameLine += " ";
        } else {
            nameLine += "Name:" + activity.userName;
        }
        // Stage names are picked by language: index 0 holds the Japanese names and index 1 the
        // others.
        String scoreLine = config.stageNames[!GameContext.isJapanese ? 1 : 0][card] + ":" + score;
        String[] texts = {titleLine, nameLine, scoreLine};

        paint.setTextSize(renderer.scale * 7);

        // The title and name are placed at fixed spots; the score line is right-aligned to end at
        // x 470 and sits one text height above y 310.
        GameContext.FloatPoint[] pos = {GameContext.createPoint(154, 170),
                GameContext.createPoint(164, 215),
                GameContext.createPoint(470 - paint.measureText(scoreLine), 310 - (paint.descent() - paint.ascent()))};
        // Per tier, one flag per line (title, name, score): 0 gives a black face on a white
        // shadow, 1 a white face on a black shadow. Tiers 4 and 6 set all lines, tier 5 only the
        // score line. Tier 6 swaps in red and yellow colours.
        int[][] options = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0},
                {0, 0, 0},
                {1, 1, 1},
                {0, 0, 1},
                {1, 1, 1}};
        int[][] outlineOffsets = {
                {-1, -1}, {-1, 1}, {1, -1}, {1, 1},
                {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {0, 0}};
        for (int i = 0; i < 3; i++) {
            // 最上位カードだけ文字に縁取りを付ける
            for (int j = 0; j < outlineOffsets.length && rank == 6; j++) {
                if (options[rank][i] == 0) {
                    paint.setARGB(153, 255, 0, 0);
                } else {
                    paint.setARGB(255, 0, 0, 0);
                }
                // The outline copies are drawn at half-unit offsets. Adding -ascent makes pos the
                // top of the text rather than its baseline.
                cv.drawText(texts[i], pos[i].x
                        + outlineOffsets[j][0]
                        * 0.5f, pos[i].y
                        + outlineOffsets[j][1]
                        * 0.5f + (int) -paint.ascent(),
                        paint);
            }
            if (options[rank][i] == 0) {
                if (rank != 6) {
                    paint.setARGB(255, 255, 255, 255);
                } else {
                    paint.setARGB(255, 255, 0, 0);
                }
            } else {
                if (rank != 6) {
                    paint.setARGB(255, 0, 0, 0);
                } else {
                    paint.setARGB(255, 0, 0, 0);
                }
            }
            // Shadow one unit down and right, then the face at the exact spot, so the shadow peeks
            // out on two sides.
            cv.drawText(texts[i], pos[i].x + 1f, pos[i].y
                    + 1f + (int) -paint.ascent(), paint);
            if (options[rank][i] == 0) {
                if (rank != 6) {
                    paint.setARGB(255, 0, 0, 0);
                } else {
                    paint.setARGB(255, 255, 255, 0);
                }
            } else {
                if (rank != 6) {
                    paint.setARGB(255, 255, 255, 255);
                } else {
                    paint.setARGB(255, 255, 255, 255);
                }
            }
            cv.drawText(
                    texts[i],
                    pos[i].x,
                    pos[i].y
                            + (int) -paint.ascent(), paint);
        }
        // The decoded source is recycled once copied, since only the cropped image is returned.
        if (src != null) {
            src.recycle();
        }
        return img;
    }

    /**
     * One sparkle: timer -1 is free and 0 to 10 fading, kind indexes drawOverlay's colour table,
     * and scale is a percent of half the sprite size.
     */
    static class Spark {
        int timer = -1, kind;
        float x, y;
        float scale;
    }

    /**
     * One ray: angle in degrees, base alpha, spin 0 to 9 and direction plus or minus 1 for
     * rotation, and x and y as the length and thickness fractions of the ray strip.
     */
    static class Particle {
        float angle, alpha;
        int spin = 0;
        int direction = 0;
        float x, y;
    }

    /**
     * Opens the name dialog on the UI thread, at most once every 30 frames. The current name is
     * stored in lastName so update can rebuild the card images once the name changes.
     */
    public void promptName() {
        if (idleTicks < 30) return;
        idleTicks = 0;
        lastName = activity.userName;
        activity.activity.runOnUiThread(new Runnable() {
            public EditText nameField;

            @Override
            public void run() {
                nameField = new EditText(activity.activity);
                if (activity.userName != null) {
                    nameField.setText(activity.userName);
                }
                new AlertDialog.Builder(activity.activity)
                        .setTitle(
                                GameContext.isJapanese ? "あなたの名前"
                                        : "your name")
                        .setView(nameField)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        activity.userName = nameField.getText()
                                                .toString();
                                        // An empty entry clears the name without saving it.
                                        // Otherwise control characters become spaces, and the name
                                        // is saved locally and sent to the server under all three
                                        // language keys.
                                        if (activity.userName == null
                                                || activity.userName
                                                .equals("")
                                                || activity.userName
                                                .length() == 0) {
                                            activity.userName = "";
                                        } else {
                                            char[] chars = activity.userName
                                                    .toCharArray();
                                            for (int i = 0; i < chars.length; i++) {
                                                if (chars[i] < 32) {
                                                    chars[i] = 32;
                                                }
                                            }
                                            activity.userName = String
                                                    .valueOf(chars);
                                            storage.writeStringToFile("userName", activity.userName);
                                            storage.postPlayerDataUpdate(
                                                    "userNameJP",
                                                    activity.userName,
                                                    "userNameKR",
                                                    activity.userName,
                                                    "userNameEN",
                                                    activity.userName);
                                        }
                                        // Refreshes the ListView so the player's own row shows the
                                        // new name.
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                    }
                                }).show();
            }
        });
    }

    /**
     * Builds the share text for the card's tier, where the tier indexes percents; for example tier
     * 2 says top 15%. It then saves a fresh card image as "gkc"+card and shares it.
     */
    public void tweetCard(int card) {
        int rank = cardRanks[card];
        String[] percents = {"50", "30", "15", "10", "5", "1", "0.1"};
        if (GameContext.isJapanese) {
            activity.shareMessage = config.titleJa + "\n\u30e9\u30f3\u30af\u4e0a\u4f4d" + percents[rank]
                    + "%\u8a8d\u5b9a\u30ab\u30fc\u30c9!\n\n" + activity.config.shareFooter
                    + "\n\u2191\u2191\u2191\u2191\u304a\u3082\u3057\u308d\u30b2\u30fc\u30e0!";
        } else if (GameContext.isKorean) {
            activity.shareMessage = config.titleEn + "\n\uc21c\uc704 \uc0c1\uc704" + percents[rank]
                    + "%\uc778\uc99d CARD!\n\n" + activity.config.shareFooter
                    + "\n\u2191\u2191\u2191\u2191\ubb34\ub8cc \uac8c\uc784!";
        } else {
            activity.shareMessage = config.titleEn + "\nRank Top " + percents[rank] + "%CARD!\n\n"
                    + activity.config.shareFooter + "\n*** FreeGame! ***";
        }
        saveBitmap("gkc" + card, renderCardBitmap(cardScores[card], cardRanks[card], card));
        storage.shareImageToTwitter("gkc" + card);
    }

    public void handleTouch(GameContext.TouchEvent event) {
        int action = event.action;
        // The action packs the pointer index in bits 8 to 15 and the event type in the low byte,
        // as Android's MotionEvent does. For example 0x0105 is pointer 1 with type 5, a second
        // finger going down. Pointers at or above maxTouches are ignored.
        int pointer = (0xff00 & action) >> 8;
        if (pointer >= config.maxTouches) {
            return;
        }
        int type = action & 0xff;
        // Types 0 and 5 are presses (first finger and extra finger), and types 1 and 6 are the
        // matching releases.
        if (type == 0 || type == 5) {
            // 押した位置
            if (phase > 0 || hitCard >= 0) {
                dragged = true;
            }
            GameContext.FloatPoint point = event.points.get(pointer);
            touchPos.x = point.x;
            touchPos.y = point.y;
        } else if (type == 1 || type == 6) {
            // 離した位置
            GameContext.FloatPoint point = event.points.get(pointer);
            lastTouch.x = point.x;
            lastTouch.y = point.y;
        }
    }

    /**
     * Writes the bitmap as a full-quality PNG named name+".png" in app storage and records a
     * preference flag under name. On an IOException only a log entry is written, and the flag is
     * not set.
     */
    private void saveBitmap(String name, Bitmap bitmap) {
        // A world-readable file (MODE_WORLD_READABLE) throws from Android 7 on.
        // The stream is closed also when writing fails.
        try (OutputStream stream = activity.activity.getApplicationContext().openFileOutput(name + ".png", Context.MODE_PRIVATE)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
            storage.writePrefInt("cardBitmap_MODE_WORLD_READABLE", name, 1);
            DebugLog.log("saveBitmap", name);
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.log("saveBitmap MISS", name, e);
        }
    }

    /**
     * One row of a parsed reply: the score field, the cleaned name and the third field as the rank
     * shown in the row. A rank of -1 makes buildRankList draw marker images instead of text.
     */
    private static class RankEntry {
        public long score;
        public int rank;
        public String name;

        RankEntry(long score, String name, int rank) {
            this.score = score;
            this.name = name;
            this.rank = rank;
        }
    }

    /**
     * One ListView row. kind -1 is a rank entry, 0 the header, and above 0 an ad row holding its
     * banner id. top and height, in game units, are filled by getView and used by drawFrame and
     * the scroll listener to line up the background with the list.
     */
    private class CardRow {
        int kind = -1;
        int top, height;
        RankEntry entry = null;

        CardRow(RankEntry entry) {
            this.entry = entry;
        }

        CardRow(int kind) {
            this.kind = kind;
        }
    }

    /**
     * Rebuilds the list, then brings the overlays above it and updates the arrows. Those two steps
     * are skipped until buildAdViews has created all four overlay views.
     */
    private void rebuildIfReady() {
        buildRankList();
        if (null == bgImage || null == closeLayout
                || null == adButtons[0] || null == adButtons[1])
            return;
        bringOverlaysToFront();
        updateArrows(selectedStage);
    }

    /**
     * Builds the ranking ListView for the selected stage, with ad rows inserted at adSlots.
     */
    private void buildRankList() {
        // Must run on the UI thread, because it creates views. The stage is captured once, so a
        // later change of selectedStage does not affect this list's adapter.
        final int stage = selectedStage;
        final Context c = activity.activity;
        adCount = 0;
        // The last ad slot goes after the list's end: with the default count of 100 it becomes
        // 104.
        adSlots[adSlots.length - 1] = stageCardCounts[stage]
                + adSlots.length;
        // Counts the ad slots that fit; each accepted slot lengthens the list by one, which is why
        // adCount is added on the right. Example with 40 entries: 11 ≤ 41, 32 ≤ 42, 53 > 43, 104 >
        // 43, giving 2 ads and 43 rows. With 100 entries, all four slots fit and there are 105
        // rows.
        for (int a = 0; a < adSlots.length; a++) {
            if (adSlots[a] <= rowCounts[stage] + 1 + adCount) {
                adCount++;
            }
        }
        for (int i = 0; i < adCount; i++) adIds[i] = i + 100;
        // Real banners are created only when ads are allowed; otherwise getView shows the adImage
        // placeholder in those rows.
        if (!config.adsDisabled && !config.limitedMode) {
            for (int i = 0; i < adCount; i++) {
                adController.addBanner(adIds[i], -1, -1, 50, false);
                adController.setBannerBackground(adIds[i], "ad_back2", (int) (GameContext.gameWidth / 2 - 160), 0);
            }
        }
        cardRows[stage] = new CardRow[rowCounts[stage] + 1 + adCount];
        cardRows[stage][0] = new CardRow(0);
        for (int i = 0; i < adCount; i++) {
            cardRows[stage][adSlots[i]] = new CardRow(adIds[i]);
        }
        // Every row not taken by the header or an ad is filled with the next rank entry in order.
        for (int a = 1, i = 0; a < cardRows[stage].length; a++) {
            if (cardRows[stage][a] == null) {
                cardRows[stage][a] = new CardRow(rankEntries[stage][i]);
                i++;
            }
        }
        // The layout is padded so the list covers only the game area: sx centres it horizontally,
        // and the top starts 144 game units down on phones and 112 on tablets.
        if (stageLayouts[stage] == null) {
            stageLayouts[stage] = new FrameLayout(c);
            int sx = (int) (GameContext.screenWidth -
                    GameContext.gameWidth
                            * renderer.scale) / 2;
            stageLayouts[stage].setPadding(
                    sx,
                    (int) ((activity.isTablet ? 112
                            : 144)
                            * renderer.scale
                            + renderer.marginY),
                    sx, renderer.marginY);
            activity.rootLayout.addView(stageLayouts[stage]);
        }
        scrollOffset = 0;
        final ListView list = new ListView(c);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int first,
                                 int count, int total) {
                // Before the first row view exists, the offset is left as it is.
                if (list.getChildAt(0) == null
                        || cardRows == null
                        || cardRows[stage] == null
                        || cardRows[stage][first] == null) return;
                // Example: if the first visible row was recorded at top 300 and its view top is
                // -60 pixels at scale 2, the offset is -30 - 300 = -330.
                scrollOffset = list.getChildAt(0).getTop() / renderer.scale
                        - cardRows[stage][first].top;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
            }
        });

        final LinearLayout headerLayout = new LinearLayout(c);
        {
            RelativeLayout layout = new RelativeLayout(c);
            TextView title = new TextView(c);
            title.setText(config.stageNames[!GameContext.isJapanese ? 1 : 0][stage]);
            title.setTextColor(Color.rgb(255, 255, 0));
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    renderer.scale * 22);
            title.setTypeface(renderer.getTypeface(null));
            title.setPadding(
                    0,
                    (int) ((20 + (activity.compactLayout ? 5 : 0))
                            * renderer.scale), 0, 0);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    (int) (GameContext.scaledWidth * renderer.scale),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            title.setGravity(Gravity.CENTER);
            layout.addView(title, p);
            headerLayout.addView(layout, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (renderer.scale * 50)));
        }
        // Text sizes in game units for ids 2 to 5 (name, score, unit, rank); getView reads only
        // the middle row.
        final int[][] fontTable = {
                {18, 22, 13, 25},
                {15, 20, 13, 22},
                {12, 16, 10, 18}};
        list.setDividerHeight(0);
        list.setVerticalScrollBarEnabled(false);
        list.setScrollingCacheEnabled(false);
        list.setCacheColorHint(0);
        list.setAdapter(adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return cardRows[stage].length;
            }

            @SuppressLint("ResourceType")
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                // Header rows return the one shared header view; ad rows record their top from the
                // row above and a height of 52, then return the banner view or a placeholder with
                // id 99999.
                int kind = cardRows[stage][position].kind;
                if (kind == 0) {
                    cardRows[stage][position].height = 50;
                    return headerLayout;
                } else if (kind > 0) {
                    cardRows[stage][position].top = cardRows[stage][position
                            - 1].top
                            + cardRows[stage][position - 1].height;
                    cardRows[stage][position].height = 52;
                    // The single adImage can have only one parent, so it is taken off its previous
                    // row before being added to the new one.
                    FrameLayout parent1 = (FrameLayout) adImage.getParent();
                    if (parent1 != null)
                        parent1.removeView(adImage);
                    if (!config.adsDisabled && !config.limitedMode) {
                        return activity.adController.getBannerView(kind);
                    } else {
                        FrameLayout layout = new FrameLayout(c);
                        layout.addView(adImage);
                        layout.setId(99999);
                        return layout;
                    }
                }
                // Placeholder views, banner views and the header are never reused as rank rows;
                // clearing convertView makes a fresh row instead.
                if (config.adsDisabled || config.limitedMode) {
                    if (convertView != null && convertView.getId() == 99999) {
                        convertView = null;
                    }
                }
                for (int i = 0; i < adCount; i++) {
                    if (!config.adsDisabled && !config.limitedMode)
                        if (convertView == activity.adController
                                .getBannerView(adIds[i]))
                            convertView = null;
                }
                FrameLayout layout = new FrameLayout(c);
                if (convertView == headerLayout)
                    convertView = null;
                // New rank row: a dark background plus a RelativeLayout with ids 1 (rank box), 5
                // (rank text), 2 (name), 3 (score), 4 (unit) and 8 (the row itself). The code
                // further down finds its children by these ids, so they must stay unique.
                if (convertView == null) {
                    {
                        FrameLayout rowBackground = new FrameLayout(c);
                        rowBackground.setBackgroundColor(Color.argb(150, 0, 0, 0));
                        rowBackground.setLayoutParams(new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                (int) ((activity.isTablet ? 24
                                        : 42)
                                        * renderer.scale)));
                        layout.addView(rowBackground);
                    }
                    {
                        RelativeLayout root = new RelativeLayout(c);
                        if (activity.isTablet) {
                            root.setLayoutParams(new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    (int) ((activity.isTablet ? 24
                                            : 42)
                                            * renderer.scale)));
                        }

                        ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(
                                new float[]{0, 0, 0, 0, 0, 0, 0, 0},
                                new RectF(renderer.scale * 1,
                                        renderer.scale * 0.5f,
                                        renderer.scale * 1,
                                        renderer.scale * 0.5f), null));
                        sd.getPaint().setColor(
                                Color.rgb(255, 255, 0));
                        GameContext.applyBackground(root, sd);
                        {
                            RelativeLayout rankBox = new RelativeLayout(c);
                            rankBox.setId(1);
                            TextView rankDisp = new TextView(
                                    c);
                            rankDisp.setId(5);
                            rankDisp.setTypeface(renderer.getTypeface(null));
                            rankDisp.setPadding(0, (int) (renderer.scale * -3), 0, 0);
                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            p.addRule(RelativeLayout.CENTER_IN_PARENT);
                            rankBox.addView(rankDisp, p);
                            if (activity.isTablet) {
                                p = new RelativeLayout.LayoutParams(
                                        (int) (renderer.scale * 45),
                                        (int) (renderer.scale * 24));
                            } else {
                                p = new RelativeLayout.LayoutParams(
                                        (int) (renderer.scale * 40),
                                        (int) (renderer.scale * 42));
                            }
                            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            p.addRule(RelativeLayout.CENTER_VERTICAL);
                            ShapeDrawable sd1 = new ShapeDrawable(
                                    new RoundRectShape(
                                            new float[]{0, 0, 0, 0, 0, 0, 0, 0},
                                            new RectF(.01f, .01f, renderer.scale * 1, .01f), null));
                            sd1.getPaint().setColor(
                                    Color.rgb(255, 255, 0));
                            sd1.setPadding(0, 0, 0, 0);
                            GameContext.applyBackground(rankBox, sd1);
                            root.addView(rankBox, p);
                        }
                        {
                            TextView nameView = new TextView(
                                    c);
                            nameView.setId(2);
                            nameView.setTypeface(renderer.getTypeface(null));
                            if (activity.isTablet) {
                                nameView.setPadding(0, 0, 0, 0);
                            } else {
                                nameView.setPadding((int) (renderer.scale * 0), (int) (renderer.scale * 0), 0, 0);
                            }
                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            if (activity.isTablet) {
                                p.addRule(RelativeLayout.CENTER_VERTICAL);
                                p.addRule(RelativeLayout.RIGHT_OF, 1);
                            } else {
                                p.addRule(RelativeLayout.RIGHT_OF, 1);
                            }
                            root.addView(nameView, p);
                        }
                        {
                            TextView scoreView = new TextView(
                                    c);
                            scoreView.setId(3);
                            scoreView.setTypeface(renderer.getTypeface(null));
                            scoreView.setTextColor(Color
                                    .rgb(255, 255, 0));
                            if (activity.isTablet) {
                                scoreView
                                        .setPadding(
                                                (int) (renderer.scale * 12),
                                                (int) (renderer.scale * -2), 0, 0);
                            } else {
                                scoreView
                                        .setPadding(0, (int) (renderer.scale * 15), 0, 0);
                            }

                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            if (activity.isTablet) {
                                p.addRule(RelativeLayout.CENTER_VERTICAL);
                                p.addRule(RelativeLayout.LEFT_OF, 4);
                            } else {
                                p.addRule(RelativeLayout.LEFT_OF, 4);
                            }
                            root.addView(scoreView, p);
                        }
                        {
                            TextView unitView = new TextView(
                                    c);
                            unitView.setId(4);
                            unitView.setTypeface(renderer.getTypeface(null));
                            unitView
                                    .setText((GameContext.isJapanese ? config.scoreUnitJa
                                            : config.scoreUnitEn)
                                            + "  ");
                            unitView.setTextColor(Color
                                    .rgb(255, 255, 0));
                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            p.addRule(RelativeLayout.ALIGN_BOTTOM, 3);
                            root.addView(unitView, p);
                        }
                        root.setId(8);
                        layout.addView(root);
                        if (activity.isTablet) {
                            layout.setPadding((int) (renderer.scale * 40), 0, (int) (renderer.scale * 40), 0);
                        } else {
                            layout.setPadding((int) (renderer.scale * 28), 0, (int) (renderer.scale * 28), 0);
                        }
                    }
                } else {
                    layout = (FrameLayout) convertView;
                }

                layout.setBackgroundColor(0);
                int rank = cardRows[stage][position].entry.rank;
                ((TextView) layout.findViewById(5))
                        .setText("" + rank);
                ((TextView) layout.findViewById(3))
                        .setText("" + cardRows[stage][position].entry.score);
                // Name, score, unit and rank get sizes 15, 20, 13 and 22 times the render scale.
                for (int i = 2; i <= 5; i++) {
                    ((TextView) layout.findViewById(i))
                            .setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    fontTable[1][i - 2]
                                            * renderer.scale);
                }
                if (rank > 100) {
                    // 枠に収まるまで文字サイズを下げる
                    TextView view = (TextView) layout
                            .findViewById(5);
                    // Placings above 100 can be too wide for the rank box, so the size is lowered
                    // in one-pixel steps. It stops at the first size whose text fits, then uses
                    // one pixel less, and never goes below 5. Before layout the box width is 0, so
                    // maxw is negative, the loop stops at once and the size stays as it was.
                    int maxw = (int) (((RelativeLayout) layout.findViewById(1))
                            .getWidth() - renderer.scale * 5);
                    float textSize = view.getTextSize() + 1;
                    Paint paint = new Paint();
                    paint.setTypeface(renderer.getTypeface(null));
                    float newSize;
                    while (true) {
                        newSize = textSize - 1;
                        paint.setTextSize(textSize);
                        DebugLog.log("measureText", maxw, paint.measureText(view.getText().toString()), newSize, renderer.scale * 22);
                        if (maxw < 0 || newSize < 5f
                                || !(maxw < paint.measureText(view.getText().toString()))) {
                            break;
                        }
                        textSize = newSize;
                    }
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            newSize);
                }
                // The player's own row is found by rank equal to their placing; it gets a light
                // yellow tint and shows the local name with "(you)" instead of the server's name.
                if (myRankings[stage] == rank) {
                    layout.getChildAt(0).setBackgroundColor(
                            Color.argb(30, 255, 255, 0));
                    ((TextView) layout.findViewById(5))
                            .setTextColor(Color.rgb(255, 255, 255));
                    ((TextView) layout.findViewById(2))
                            .setTextColor(Color.rgb(255, 255, 255));
                    ((TextView) layout.findViewById(2))
                            .setText("  "
                                    + activity.userName
                                    + (GameContext.isJapanese ? "(あなた)"
                                    : "(you)"));
                } else {
                    layout.getChildAt(0).setBackgroundColor(
                            Color.argb(150, 0, 0, 0));
                    ((TextView) layout.findViewById(5))
                            .setTextColor(Color
                                    .rgb(255, 255, 0));
                    ((TextView) layout.findViewById(2))
                            .setTextColor(Color.rgb(255, 255, 255));
                    ((TextView) layout.findViewById(2))
                            .setText("  "
                                    + cardRows[stage][position].entry.name);
                }
                // Rank -1 rows show two "ad_point" marker images (ids 6 and 7) and hide all text.
                // A recycled row keeps its markers, so the else branch removes them when a normal
                // rank is shown.
                if (rank == -1) {
                    for (int a = 0; a < 2; a++) {
                        ImageView marker = new ImageView(activity.activity);
                        marker.setId(a + 6);
                        marker.setImageResource(c.getResources()
                                .getIdentifier(
                                        "ad_point",
                                        "drawable",
                                        c.getPackageName()));
                        marker.setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ((RelativeLayout) layout
                                        .findViewById(1))
                                        .getHeight()));
                        marker.setScaleType(ImageView.ScaleType.MATRIX);
                        Matrix m = new Matrix();
                        m.preScale(
                                activity.textRenderer.scale * 0.5f
                                        / activity.density,
                                activity.textRenderer.scale * 0.5f
                                        / activity.density);
                        marker.setImageMatrix(m);
                        if (a == 0) {
                            marker.setPadding(
                                    (int) (((RelativeLayout) layout
                                            .findViewById(1))
                                            .getWidth() / 2 - renderer.scale
                                            * 1.5f),
                                    (int) (((RelativeLayout) layout
                                            .findViewById(1))
                                            .getHeight() / 2 -
                                            renderer.scale
                                                    * 7),
                                    0, 0);
                        } else {
                            marker.setPadding(((RelativeLayout) layout
                                    .findViewById(8))
                                    .getWidth()
                                    - ((RelativeLayout) layout
                                    .findViewById(1))
                                    .getWidth(),
                                    (int) (((RelativeLayout) layout
                                            .findViewById(1))
                                            .getHeight()
                                            / 2 - renderer.scale
                                            * 7),
                                    0, 0);
                        }
                        layout.addView(marker);
                    }
                    ((TextView) layout.findViewById(2))
                            .setText("");
                    ((TextView) layout.findViewById(3))
                            .setText("");
                    ((TextView) layout.findViewById(4))
                            .setTextColor(Color.argb(0, 255, 255, 0));
                    ((TextView) layout.findViewById(5))
                            .setText("");
                } else {
                    ((TextView) layout.findViewById(4))
                            .setTextColor(Color.argb(255, 255, 255, 0));
                    ImageView view = (ImageView) layout
                            .findViewById(6);
                    if (view != null) {
                        layout.removeView(view);
                        layout.removeView(layout
                                .findViewById(7));
                    }
                }
                // Rows are 24 units high on tablets and 42 on phones whatever the rank. top adds
                // up the heights of the rows above, so rows must be laid out from the top for the
                // background to line up.
                cardRows[stage][position].top = cardRows[stage][position - 1].top
                        + cardRows[stage][position - 1].height;
                if (activity.isTablet) {
                    if (rank > 10) {
                        cardRows[stage][position].height = 24;
                    } else {
                        cardRows[stage][position].height = 24;
                    }
                } else {
                    if (rank > 5) {
                        cardRows[stage][position].height = 42;
                    } else {
                        cardRows[stage][position].height = 42;
                    }
                }

                return layout;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        });

        stageLayouts[stage].addView(list);
    }

    /**
     * Raises the overlays above the list views and places banner 0 at y 101 on phones and 71 on
     * tablets. It assumes buildAdViews has created all four overlay views.
     */
    private void bringOverlaysToFront() {
        bgImage.bringToFront();
        closeLayout.bringToFront();
        adButtons[0].bringToFront();
        adButtons[1].bringToFront();
        adController.setBannerAlignYFloat(0, 113 + (activity.isTablet ? -42 : -12));
        if (adController.getBannerView(0) != null)
            adController.getBannerView(0).bringToFront();
    }

    /**
     * Draws one frame of the ranking screen. It works out maxStage on the first frame, handles a
     * close request, shows black while the views are built, applies a pending stage switch, and
     * then draws the scrolling strips, the ad frames, the top and bottom bars, the header box with
     * placing, score and name, and the failure banner.
     */
    public void drawFrame() {
        if (loadStep == 0) {
            for (int a = 0; a < config.stageCount; a++) {
                if (a < Analytics.count(config.stageOrder)) {
                    if (scores[a] > 0) {
                        if (maxStage < config.stageOrder[a] + 1) {
                            maxStage = config.stageOrder[a] + 1;
                        }
                    }
                }
            }
        }
        // The close button only sets a flag on the UI thread; the screen is closed here on the
        // next frame.
        if (sceneController.closeRequested) {
            sceneController.closeRequested = false;
            exitScreen();
            return;
        }
        renderer.applyBlend(0);
        renderer.setColor(0, 0, 0, 255);
        {
            renderer.fillRect((-100) - GameContext.offsetX,
                    (-100) - GameContext.offsetY,
                    GameContext.scaledWidth + 200,
                    GameContext.scaledHeight + 200);

        }

        int stage = selectedStage;
        // A stage that is not unlocked (its order at or above maxStage) draws only the black fill.
        if (!(stage >= 0) || config.stageOrder[stage] >= maxStage) {
            return;
        }
        // Frames 1 to 3 draw black. Frame 1 builds the overlay views on the UI thread and, if a
        // list rebuild was already asked for, builds the list there too.
        if (++loadStep < 4) {
            if (loadStep == 1) {
                final int step = pendingStep;
                pendingStep = 0;
                activity.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buildAdViews();
                        adController.refreshBanners();
                        if (step == 1)
                            rebuildIfReady();
                    }
                });
            }
            renderer.setColor(0, 0, 0, 255);
            renderer.fillRect(0, 0, GameContext.gameWidth, GameContext.gameHeight);

            return;
        } else {
            // Applies a pending arrow click: the neighbouring stage in stageOrder is chosen if it
            // exists, and it is then fetched or rebuilt from its cached entries.
            if (navState == 1) {
                if (!(config.stageOrder[stage] + navOffset < 0)
                        && !(config.stageOrder[stage] + navOffset >= config.stageOrder.length)) {
                    selectedStage = config.stageOrder[config.stageOrder[stage] + navOffset];
                }
                stage = selectedStage;
                if (0 <= stage
                        && config.stageOrder[stage] < maxStage) {
                    if (!rankLoaded[stage]) {
                        loadRanking(stage, fromRanking, true);
                    } else {
                        pendingStep = 1;
                    }
                }
                navState = 0;
            }

            // pendingStep is 2 while the UI thread rebuilds, and the screen stays black until the
            // rebuild sets it back to 0.
            if (pendingStep == 1) {
                pendingStep = 2;
                activity.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rebuildIfReady();
                        pendingStep = 0;
                    }
                });
            }
            if (pendingStep == 2) {
                renderer.setColor(0, 0, 0, 255);
                renderer.fillRect(0, 0, GameContext.gameWidth, GameContext.gameHeight);
                return;
            }
            {
                // Background strips are tiled downward from the list's top (150 on phones, 112 on
                // tablets) plus the scroll offset, every 29 units (58/2). Strips above y-60 are
                // skipped, and each row is drawn as a mirrored pair of halves stretched by s to
                // fill the width.
                renderer.setTranslation(0, -GameContext.offsetY);
                renderer.setColor(255, 255, 255, 255);
                float offset = 0;
                offset += scrollOffset;
                int y = activity.isTablet ? 112 : 150;
                int stripKind = 1;
                offset += y;
                for (float u = offset; u < GameContext.scaledHeight; u += (cardRects[0][1][3] / 2)) {
                    if (y - 60 < u) {
                        float s = (GameContext.gameWidth / 2) * 1f
                                / (cardRects[0][1][2] / 2);
                        {
                            renderer.setFlip(2);
                            {
                                drawSliceRow(0,
                                        stripKind,
                                        (cardRects[0][1][2] / 2)
                                                * s, u,
                                        (cardRects[0][1][2] / 2)
                                                * s);
                            }
                            renderer.setFlip(0);
                            {
                                drawSliceRow(0, stripKind, 0, u,
                                        (cardRects[0][1][2] / 2)
                                                * s);
                            }
                        }
                    }
                    if (cardRows[stage] == null) continue;
                    // stripKind selects the strip style. It steps to i+2 once the strip passes the
                    // i-th ad row.
                    for (int i = 0; i < adCount; i++) {
                        if (cardRows[stage][adSlots[i]] != null
                                && cardRows[stage][adSlots[i]].height != 0) {
                            if (offset
                                    + cardRows[stage][adSlots[i]].top < cardRects[0][1][3] / 2
                                    + u) {
                                stripKind = i + 2;
                            }
                        }
                    }

                }

                // Frames drawn above and below each ad row that is not more than 20 units above
                // the visible list top; the tablet frames are centred, and the phone frames span
                // the full width.
                for (int i = 0; i < adCount; i++) {
                    if ((cardRows[stage] != null
                            && cardRows[stage][adSlots[i]] != null
                            && cardRows[stage][adSlots[i]].height != 0)) {
                        if (!(scrollOffset
                                + cardRows[stage][adSlots[i]].top < -20)) {
                            float s = (GameContext.gameWidth / 2) * 1f
                                    / (cardRects[0][1][2] / 2);
                            if (activity.isTablet) {
                                renderer.setFlip(1);
                                {
                                    drawSlice(0,
                                            5,
                                            (GameContext.gameWidth / 2)
                                                    - cardRects[0][6][2] / 2,
                                            offset
                                                    + (cardRows[stage][adSlots[i]].top)
                                                    - 24
                                                    - 20,
                                            (cardRects[0][1][2] / 2)
                                                    * s * 2f,
                                            (cardRects[0][1][3] / 2)
                                                    * s + 10);
                                }
                                renderer.setFlip(0);
                                {
                                    drawSlice(0,
                                            5,
                                            (GameContext.gameWidth / 2)
                                                    - cardRects[0][6][2] / 2,
                                            offset
                                                    + (cardRows[stage][adSlots[i]].top)
                                                    + 50
                                                    - 10
                                                    - 20,
                                            (cardRects[0][1][2] / 2)
                                                    * s * 2f,
                                            (cardRects[0][1][3] / 2)
                                                    * s + 10);
                                }
                            } else {
                                renderer.setFlip(1);
                                {
                                    drawSlice(0,
                                            5,
                                            0,
                                            offset
                                                    + cardRows[stage][adSlots[i]].top
                                                    - 24
                                                    - 25,
                                            (cardRects[0][1][2] / 2)
                                                    * s * 2f,
                                            (cardRects[0][1][3] / 2)
                                                    * s + 50);
                                }
                                renderer.setFlip(0);
                                {
                                    drawSlice(0,
                                            5,
                                            0,
                                            offset
                                                    + (cardRows[stage][adSlots[i]].top)
                                                    + 50 - 25,
                                            (cardRects[0][1][2] / 2)
                                                    * s * 2f,
                                            (cardRects[0][1][3] / 2)
                                                    * s + 50);
                                }
                            }
                        }
                    }
                }
                renderer.setColor(255, 255, 255, 255);
                // Fixed strips behind the header: 4 rows on tablets and 5 on phones, each a
                // mirrored pair, 29 units apart.
                for (int a = 0; a < 2
                        * (activity.isTablet ? 4 : 5); a++) {
                    float s = (GameContext.gameWidth / 2) * 1f
                            / (cardRects[0][1][2] / 2);
                    if (a % 2 == 1) {
                        renderer.setFlip(2);
                    } else {
                        renderer.setFlip(0);
                    }
                    {
                        drawSliceRow(0, 0,
                                a % 2
                                        * cardRects[0][0][2]
                                        / 2 * s,
                                a / 2
                                        * cardRects[0][0][3]
                                        / 2, cardRects[0][1][2]
                                        / 2 * s);
                    }
                }
                renderer.setFlip(0);
                renderer.setColor(255, 255, 255, 150);
                {
                    // The top bar is drawn half transparent; the same bar flipped is drawn at the
                    // bottom edge inside a separate viewport.
                    drawSliceRow(0, 5, 0, 0,
                            GameContext.gameWidth);
                }
                renderer.setColor(255, 255, 255, 255);
                renderer.setViewport(0, GameContext.scaledHeight
                        - GameContext.offsetY, 100, 200);
                {
                    renderer.setFlip(1);
                    {
                        drawSliceRow(0, 5, 0,
                                5 + (GameContext.scaledHeight
                                        - cardRects[0][5][3]
                                        / 2), GameContext.gameWidth);
                    }
                }

                renderer.setFlip(0);
                {
                    renderer.setViewport(0, 0, 100, 100);
                    {
                        renderer.setTranslation(0f,
                                -GameContext.offsetY
                                        + (activity.isTablet ? 2
                                        : 4));
                        // Width of the header box: 270 units on phones and 400 on tablets.
                        float a, b;
                        if (activity.isTablet) {
                            a = b = 400;
                        } else {
                            a = b = 270;
                        }
                        {
                            {
                                // A dark box with a yellow border, 75 units high on phones and 54
                                // on tablets; its upper 30 units are closed off by a line at y 29.
                                renderer.setColor(0, 0,
                                        0, 105);
                                renderer.fillRect(
                                        GameContext.gameWidth / 2 - a / 2,
                                        0,
                                        b,
                                        activity.isTablet ? 54
                                                : 75);
                                renderer.setColor(255,
                                        255,
                                        0, 255);
                                renderer.fillRect(GameContext.gameWidth
                                                / 2 - a / 2, 0,
                                        b, 1);
                                renderer.fillRect(GameContext.gameWidth
                                        / 2 - a / 2, 0, 1, 30);
                                renderer.fillRect(GameContext.gameWidth
                                                / 2 - a / 2, 29,
                                        b, 1);
                                renderer.fillRect(GameContext.gameWidth
                                        / 2 - a / 2 + b - 1, 0, 1, 30);
                                renderer.fillRect(GameContext.gameWidth
                                                / 2 - a / 2, 29,
                                        b, 1);
                                renderer.fillRect(GameContext.gameWidth
                                                / 2 - a / 2, 29,
                                        1,
                                        (activity.isTablet ? 54
                                                : 75)
                                                - 29);
                                renderer.fillRect(GameContext.gameWidth
                                                / 2 - a / 2,
                                        (activity.isTablet ? 54
                                                : 75)
                                                - 1, b, 1);
                                renderer.fillRect(GameContext.gameWidth
                                                / 2 - a / 2
                                                + b - 1, 29, 1,
                                        (activity.isTablet ? 54
                                                : 75)
                                                - 29);
                            }
                            // Placing and total are shown only once the placing is known (not -1).
                            if (myRankings[stage] >= 0) {
                                renderer.defaultFontSize = 20;
                                renderer.setColor(255,
                                        255, 0, 255);
                                float textX = renderer.drawText("" + myRankings[stage], (activity.isTablet ? 40 : 25) + 5, 5);
                                renderer.defaultFontSize = 15;
                                renderer.setColor(255, 255, 0, 155);
                                textX = renderer.drawText("/" + totalUsers[stage], textX, 10);
                                renderer.drawText((GameContext.isJapanese ? " ランク" : " RANK"), textX, 10);

                                renderer.setColor(255, 255,
                                        0, 255);
                                // 画面外に描いて単位込みの幅を測る
                                float scoreWidth = renderer.drawText((GameContext.isJapanese ? config.scoreUnitJa
                                        : config.scoreUnitEn), renderer.drawLong(scores[stage], 0, -200), -200);
                                // The score is right-aligned so that score plus unit ends 6 units
                                // before x 295 on phones or 440 on tablets.
                                textX = renderer.drawLong(scores[stage], (activity.isTablet ? 440 : 295) - scoreWidth - 6, activity.isTablet ? 5 : 51);
                                renderer.drawText((GameContext.isJapanese ? config.scoreUnitJa
                                        : config.scoreUnitEn), textX, (activity.isTablet ? 10 : 54));
                                int nameBoxWidth = activity.isTablet ? 400
                                        : 270;
                                // The name box is 40 units narrower than the header box, centred,
                                // at y 31 and 22 units high.
                                nameBoxWidth -= 40;
                                // A tap released inside the name box opens the name dialog.
                                if (activity.geometry.pointInRect(lastTouch.x, lastTouch.y, GameContext.gameWidth / 2 - nameBoxWidth / 2, 20 + 11, nameBoxWidth, 22)) {
                                    lastTouch.x = lastTouch.y = -999;
                                    promptName();
                                }
                                {
                                    {
                                        renderer.setColor(255, 255,
                                                255, 155);
                                        {
                                            renderer.fillRect(
                                                    GameContext.gameWidth / 2 - nameBoxWidth / 2,
                                                    20 + 11, nameBoxWidth, 22);
                                        }
                                        renderer.setColor(0, 0, 0,
                                                255);
                                        {
                                            renderer.drawRect(
                                                    GameContext.gameWidth
                                                            / 2 - nameBoxWidth / 2,
                                                    20 + 11, nameBoxWidth, 22);

                                        }

                                        {
                                            renderer.setColor(
                                                    0, 0, 0, 255);
                                            {
                                                if (activity.userName.length() != 0) {
                                                    renderer.drawText(
                                                            activity.userName,
                                                            GameContext.gameWidth / 2 - nameBoxWidth / 2 + 10,
                                                            35);
                                                } else {
                                                    {
                                                        renderer.setColor(0, 0, 0, 120);
                                                        {
                                                            renderer.drawTextAligned(
                                                                    GameContext.isJapanese ? "ここに名前を入力してください"
                                                                            : (GameContext.isKorean ? "터치해서 자기 이름을 입력" : "touch here and imput your name"),
                                                                    GameContext.gameWidth / 2,
                                                                    35, 1);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    }

                                }
                            }

                        }
                        renderer.setTranslation(0f, -GameContext.offsetY);
                        // The failure banner shows only after a request has ended in failure, not
                        // while one is still running.
                        if (rankFailed[stage] && !rankRequested[stage]) {
                            {
                                renderer.setColor(0, 0, 0, 200);
                                renderer.fillRect(0, 160, GameContext.gameWidth, 50);
                                renderer.setColor(255, 255, 255,
                                        255);
                                if (activity.isTablet) {
                                    if (GameContext.isJapanese) {
                                        renderer.drawTextAligned(
                                                "データ取得に失敗しました",
                                                GameContext.gameWidth / 2,
                                                170, 1);
                                    } else if (GameContext.isKorean) {
                                        renderer.drawTextAligned(
                                                "데이터 취득에 실패하였습니다",
                                                GameContext.gameWidth / 2,
                                                170, 1);
                                    } else {
                                        renderer.drawTextAligned(
                                                "cannot conect network",
                                                GameContext.gameWidth / 2,
                                                170, 1);
                                    }
                                    renderer.setColor(0, 0, 0, 155);
                                    if (GameContext.isJapanese) {
                                        renderer.drawTextAligned(
                                                "申し訳ございません",
                                                GameContext.gameWidth / 2,
                                                220, 1);
                                        renderer.drawTextAligned(
                                                "しばらく時間をあけてお試しください",
                                                GameContext.gameWidth / 2,
                                                240, 1);
                                    }
                                } else {
                                    if (GameContext.isJapanese) {
                                        renderer.drawTextAligned(
                                                "データ取得に失敗しました",
                                                GameContext.gameWidth / 2,
                                                170, 1);
                                    } else if (GameContext.isKorean) {
                                        renderer.drawTextAligned(
                                                "데이터 취득에 실패하였습니다",
                                                GameContext.gameWidth / 2,
                                                170, 1);
                                    } else {
                                        renderer.drawTextAligned(
                                                "cannot conect network",
                                                GameContext.gameWidth / 2,
                                                170, 1);
                                    }
                                    renderer.setColor(0, 0, 0, 155);
                                    if (GameContext.isJapanese) {
                                        renderer.drawTextAligned(
                                                "申し訳ございません",
                                                GameContext.gameWidth / 2,
                                                220, 1);
                                        renderer.drawTextAligned(
                                                "しばらく時間をあけて",
                                                GameContext.gameWidth / 2,
                                                240, 1);
                                        renderer.drawTextAligned(
                                                "お試しください",
                                                GameContext.gameWidth / 2,
                                                270, 1);
                                    }
                                }
                            }
                            renderer.setTranslation(0f, 0f);
                        } else {
                            renderer.setTranslation(0f, 0f);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one cardRects region at the given width and half its source height.
     */
    private void drawSliceRow(int sheet, int kind, float x, float y, float width) {
        // Does nothing until the texture slot has been loaded.
        if (texSlots[sheet] == null) return;
        renderer.drawGlyph(texSlots[sheet], x, y, width,
                cardRects[sheet][kind][3] / 2,
                cardRects[sheet][kind][0],
                cardRects[sheet][kind][1],
                cardRects[sheet][kind][2],
                cardRects[sheet][kind][3]);
    }

    /**
     * Like drawSliceRow, but with an explicit height; it also skips drawing until the texture slot
     * is loaded.
     */
    private void drawSlice(int sheet, int kind, float x, float y, float width,
                           float height) {
        if (texSlots[sheet] == null) return;
        renderer.drawGlyph(
                texSlots[sheet],
                x,
                y,
                width,
                height,
                cardRects[sheet][kind][0],
                cardRects[sheet][kind][1],
                cardRects[sheet][kind][2],
                cardRects[sheet][kind][3]);
    }

    /**
     * Must run on the UI thread. It creates the overlay views around the list: the background
     * image, the placeholder used in ad rows, a left and a right pulsing arrow with a "pr" label,
     * and the close button, then raises them and sets the arrows for the shown stage. adWidth is
     * the left edge of the game area on screen, and margin its right edge.
     */
    private void buildAdViews() {
        int adWidth = (int) (GameContext.screenWidth
                - GameContext.gameWidth * renderer.scale) / 2;
        int margin = (int) (GameContext.screenWidth
                + GameContext.gameWidth * renderer.scale) / 2;
        float density = activity.density;
        float size = (activity.textRenderer.scale / density);
        Context c = activity.activity.getApplicationContext();
        bgImage = new ImageView(activity.activity);
        int resId = c.getResources().getIdentifier(
                "ad_back", "drawable", c.getPackageName());
        bgImage.setImageResource(resId);
        bgImage.setPadding((int) (GameContext.screenWidth
                        - renderer.scale * 480) / 2,
                (int) (((activity.isTablet ? -44 : -16) + 80)
                        * renderer.scale + renderer.marginY),
                0, 0);
        bgImage.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix m = new Matrix();
        m.preScale(activity.textRenderer.scale * 0.5f
                / activity.density, activity.textRenderer.scale * 0.5f
                / activity.density);
        bgImage.setImageMatrix(m);
        activity.rootLayout.addView(bgImage);
        adImage = new ImageView(activity.activity);
        adImage.setImageResource(c.getResources().getIdentifier(
                "ad_back2", "drawable", c.getPackageName()));
        adImage.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (960 * renderer.scale / 2),
                (int) (renderer.scale * 106 / 2)));
        adImage.setPadding((int) ((GameContext.gameWidth
                / 2.0f - 240) * renderer.scale), 0, 0, 0);
        adImage.setScaleType(ImageView.ScaleType.MATRIX);
        m = new Matrix();
        m.preScale(activity.textRenderer.scale * 0.5f
                / activity.density, activity.textRenderer.scale * 0.5f
                / activity.density);
        adImage.setImageMatrix(m);
        for (int a = 0; a < 2; a++) {
            // Arrow scale relative to the image's own size: 0.4 of the render-to-density ratio, or
            // 0.28 in the compact layout.
            float cimg = 0.4f * size;
            if (activity.compactLayout) cimg = size * 0.28f;
            adButtons[a] = new FrameLayout(c);
            if (a == 0) {
                adButtons[a].setPadding(adWidth, (int) (((activity.isTablet ? 160
                        : 220))
                        * renderer.scale - density * 57
                        * (1 - cimg))
                        + renderer.marginY, 0, 0);
            } else {
                adButtons[a].setPadding(
                        (int) (margin - 109 * density),
                        (int) (((activity.isTablet ? 160
                                : 220))
                                * renderer.scale - density * 57
                                * (1 - cimg))
                                + renderer.marginY, 0, 0);
            }
            ImageView labelImg = new ImageView(activity.activity);
            resId = c.getResources().getIdentifier(
                    "ad_pr", "drawable", c.getPackageName());
            labelImg.setImageResource(resId);
            labelImg.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            labelImg.setPadding((int) ((a == 0 ? 10
                            : 30) * density),
                    (int) (84 * density), 0, 0);
            GameContext.setImageAlpha(labelImg, 170);

            ImageView arrowImg = new ImageView(activity.activity);
            resId = c.getResources()
                    .getIdentifier(
                            "ad_button" + (a == 0 ? ""
                                    : "2"),
                            "drawable", c
                                    .getPackageName());
            arrowImg.setImageResource(resId);
            arrowImg.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            GameContext.setImageAlpha(arrowImg, 170);
            adButtons[a].addView(arrowImg);
            adButtons[a].addView(labelImg);
            activity.rootLayout.addView(adButtons[a]);
            // The arrow and its label pulse between 80% and 100% of that scale every 800 ms, back
            // and forth without end. The pivot is at the button's outer edge (0 or 109 dp) and 57
            // dp down.
            ScaleAnimation pulse = new ScaleAnimation(cimg * 0.8f,
                    cimg * 1f, cimg * 0.8f,
                    cimg * 1f, (a == 0 ? 0
                            : 109)
                    * density, density * 57);

            pulse.setDuration(800);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(Animation.INFINITE);
            arrowImg.startAnimation(pulse);
            labelImg.startAnimation(pulse);
            // dir is -1 for the left button (a = 0) and +1 for the right one (a = 1).
            final int dir = a * 2 - 1;
            arrowImg.setClickable(true);
            arrowImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity.config.limitedMode) return;
                    // While a switch is pending, further clicks are ignored, so one click moves at
                    // most one stage.
                    if (navState != 0) return;
                    int stage = selectedStage;
                    navOffset = dir;
                    int targetStage = -1;
                    if (!(config.stageOrder[stage] + navOffset < 0)
                            && !(config.stageOrder[stage] + navOffset >= config.stageOrder.length))
                        targetStage = config.stageOrder[config.stageOrder[stage] + navOffset];
                    DebugLog.log("nextNo,tmpGKcardNum", stage, navOffset, targetStage, maxStage);

                    // A reachable neighbour clears the current list and sets navState so drawFrame
                    // does the switch; at either end the button opens the wall ad instead, if
                    // there is one.
                    if (0 <= targetStage && config.stageOrder[targetStage] < maxStage) {
                        if (stageLayouts[stage] != null) {
                            stageLayouts[stage].removeAllViews();
                        }
                        updateArrows(targetStage);
                        navState = 1;
                        soundPlayer.play(sceneController.clickSound);
                    } else {
                        if (adController.hasWallAd()) {
                            adController.showWallAd();
                            soundPlayer.play(sceneController.clickSound);
                        }
                    }
                }
            });
        }
        DebugLog.log("global.g.i_to_a_scale",
                activity.textRenderer.scale, activity.density);
        size *= 0.6f;
        closeLayout = new FrameLayout(activity.activity);
        float pivot = density * 27;
        // Keeps the scaled button in place around its 27 dp pivot: for example, with density 2 and
        // size 0.5, the pivot is 54 px and the shift 27 px.
        float shift = (1 - size) * pivot;
        closeLayout.setPadding((int) (-54 * density + shift) + margin,
                (int) (renderer.scale * 5 - shift + renderer.marginY),
                0, 0);
        ImageView closeButton = new ImageView(activity.activity);
        resId = c.getResources().getIdentifier("ad_backbutton", "drawable", c.getPackageName());
        closeButton.setImageResource(resId);
        GameContext.setImageAlpha(closeButton, 200);
        closeButton.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ScaleAnimation pulse = new ScaleAnimation(size * 0.8f,
                size * 1f, size * 0.8f,
                size * 1f, pivot,
                pivot);
        pulse.setDuration(800);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        closeButton.startAnimation(pulse);
        closeLayout.addView(closeButton);
        activity.rootLayout.addView(closeLayout);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sets the flag; drawFrame sees it on its next frame and calls exitScreen.
                sceneController.closeRequested = true;
            }
        });
        bringOverlaysToFront();
        updateArrows(selectedStage);
    }
}
