/*
 * Drives the launcher activity through Robolectric's activity controller. It checks the boot's
 * records and server calls, how the lifecycle reaches listeners and the share count, how Back is
 * routed, and how touches are queued and delivered. The boot tests read preferences, files, the
 * StudioServer's recorded paths and the tracker's hits. The touch test swaps in a recording
 * Analytics subclass and runs frames by hand, because events wait in GameContext.pendingTouches
 * until a frame drains them.
 */
package jp.obdeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import studio.StudioServer;

/** The launcher's start and the jobs that run from it: boot, the lifecycle relay, Back and touch. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private StartedApp started;

    @After
    public void stop() {
        if (started != null) {
            started.close();
        }
    }

    /**
     * Lists the recorded request paths in the order they arrived.
     */
    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (StudioServer.Request request : started.server.requests()) {
            paths.add(request.path);
        }
        return paths;
    }

    @Test
    public void bootShowsTheGameViewSavesItsRecordsAndReachesTheServer() {
        started = StartedApp.start();
        GameContext app = started.app;
        // The GL view is placed directly in the root layout.
        assertSame(app.rootLayout, app.glView.getParent());
        assertNotNull(app.titleUpper);
        assertTrue(app.ready);
        // The first boot counts as play number 1.
        assertEquals(1, app.utils.readPrefInt("checkL", "playCount", 0));
        assertEquals(1, app.utils.readNumberFromFile("versionCode").intValue());
        assertTrue(app.pendingShareId.length() > 0);
        assertNotNull(app.utils.openInputFile("UUID"));
        // The boot stores the current month in the "BaseAlarmUtility" preferences.
        assertEquals(Analytics.getMonth(),
                RuntimeEnvironment.getApplication().getSharedPreferences("BaseAlarmUtility", 0).getInt("BOOT_M", 0));
        // containsAll checks only that these requests were made, not their order.
        assertTrue(paths().containsAll(List.of("otherValueSet.php", "newApp/adData_a.csv", "newApp/getTitleAd.php",
                "playerDataMake.php")));
        // Reads the hits of the tracker configured for this id and looks for a boot event.
        List<Map<String, String>> hits = GameContext.getConfiguredTracker(started.activity, "UA-00000000-0").sentHits;
        assertTrue(hits.stream().anyMatch(h -> "boot".equals(h.get("category"))));
        // A plain boot queues no dialog.
        assertNull(app.utils.dialogQueue.head);
    }

    @Test
    public void theLifecycleReachesListenersLanguageSharesAndSaves() {
        started = StartedApp.start();
        GameContext app = started.app;
        List<String> heard = new ArrayList<>();
        // All six callbacks are implemented, yet over two full cycles only pause and resume are
        // heard.
        app.listeners.add(new GameContext.FrameCallback() {
            public void onPause() { heard.add("pause"); }
            public void onRestart() { heard.add("restart"); }
            public void onResume() { heard.add("resume"); }
            public void onStop() { heard.add("stop"); }
            public void onDestroy() { heard.add("destroy"); }
            public void onStart() { heard.add("start"); }
        });
        started.controller.pause();
        assertFalse(app.isRunning);
        // Stop saves shareCount as 0. Only the first resume after shareSource is set adds a share;
        // the second cycle leaves the count at 1.
        app.shareSource = 1;
        app.game.shareCount = 0;
        started.controller.stop();
        assertEquals(0, app.utils.readPrefInt("game", "shareCount", -1));
        // Switching the locale to "ja" before the restart makes isJapanese true on resume.
        RuntimeEnvironment.setQualifiers("ja");
        started.controller.restart().resume();
        assertTrue(GameContext.isJapanese);
        assertTrue(app.isRunning);
        assertEquals(1, app.game.shareCount);
        started.controller.pause().stop().restart().resume();
        assertEquals(1, app.game.shareCount);
        assertEquals(List.of("pause", "resume", "pause", "resume"), heard);
    }

    @Test
    public void backGoesToTheOpenLayerFirstThenTheExitDialog() {
        started = StartedApp.start();
        GameContext app = started.app;
        app.game.dialogOpen = true;
        // With a game dialog open, Back is consumed and only marks dialogBackPending.
        assertTrue(started.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertTrue(app.game.dialogBackPending);
        app.game.dialogOpen = false;
        app.game.rankingOpen = true;
        // With the ranking open, Back requests its close and shows no exit dialog.
        started.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(app.game.closeRequested);
        assertNull(app.exitDialog);
        app.game.rankingOpen = false;

        // With nothing open, Back pauses the game and shows the exit dialog; the neutral button
        // resumes the game and the positive one finishes the activity.
        started.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        started.settle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(app.isRunning);
        exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        started.settle();
        assertTrue(app.isRunning);
        assertFalse(started.activity.isFinishing());

        started.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        started.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started.settle();
        assertTrue(started.activity.isFinishing());
        assertFalse(app.isRunning);
        // Any key other than Back is not consumed.
        assertFalse(started.activity.onKeyDown(KeyEvent.KEYCODE_MENU, null));
    }

    @Test
    public void touchesQueuedByTheViewAreDrainedOncePerFrameIntoTheGame() {
        started = StartedApp.start();
        GameContext app = started.app;
        List<String> touches = new ArrayList<>();
        // Each touch is logged as it reaches the game; endTouch also records whether the touch
        // counted as a tap.
        app.game = new Analytics() {
            @Override public void beginTouch(int id, int x, int y) { touches.add("begin " + x + "," + y); }
            @Override public void moveTouch(int id, int x, int y) { touches.add("move " + x + "," + y); }
            @Override public void endTouch(int id, int x, int y) {
                touches.add("end " + x + "," + y + (GameContext.touchState.isTap ? " tap" : ""));
            }
        };
        // bind attaches the replacement game to the app.
        app.game.bind(app);
        // A 640x960 surface makes the game coordinates asserted below equal the raw pixel
        // positions.
        app.renderer.onSurfaceChanged(null, 640, 960);
        StartedApp.beginBehindKeyCheck(app);

        // The view only queues these events; none reaches the game before a frame.
        app.glView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        app.glView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 102, 201, 0));
        app.glView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 102, 201, 0));
        assertEquals(3, GameContext.pendingTouches.size());
        assertTrue(touches.isEmpty());
        app.renderer.onDrawFrame(null);
        // A move of 2 px and 1 px still ends as a tap.
        assertEquals(List.of("begin 100,200", "move 102,201", "end 102,201 tap"), touches);
        assertTrue(GameContext.pendingTouches.isEmpty());
        assertFalse(GameContext.touchState.isTap);
        // The second frame finds the queue empty and delivers nothing.
        app.renderer.onDrawFrame(null);
        assertEquals(3, touches.size());
    }
}
