package jp.obdeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-game message dialogs: AppUtilities' queue, drawn and hit-tested by AdPopupView in the frame loop. */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {
    private StartedApp started;

    @After
    public void stop() {
        started.close();
    }

    /**
     * Plays the GL thread: a 640x960 surface (scale 1, so pixels are design units), behind the key check.
     */
    static void surface(GameContext app) {
        app.renderer.onSurfaceChanged(null, 640, 960);
        StartedApp.beginBehindKeyCheck(app);
    }

    static void frames(StartedApp started, int n) {
        for (int i = 0; i < n; i++) {
            // Each call is one frame of the loop; settle() then runs whatever those frames posted
            // to the main thread.
            started.app.renderer.onDrawFrame(null);
        }
        started.settle();
    }

    /** A finger down and up at (x, y), then enough frames for the dialog to act and close. */
    static void tap(StartedApp started, float x, float y) {
        started.app.glView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // One frame between down and up, so the press is seen before the release.
        frames(started, 1);
        started.app.glView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        frames(started, 10);
    }

    /** Taps button i of the front dialog once it has opened (it takes no touch while it grows in). */
    static void tapButton(StartedApp started, int i) {
        // 15 frames let the dialog finish growing in, since it takes no touch until then.
        frames(started, 15);
        AppUtilities.MessageDialogItem front = started.app.utils.dialogQueue.head;
        // The +20 and +10 offsets land inside the button, clear of its top-left corner.
        tap(started, front.buttonPosX[i] + 20, front.buttonPosY[i] + 10);
    }

    private AppUtilities.MessageDialogItem dialog(List<String> heard, String... buttons) {
        // A second button only when two labels are given; otherwise it is null.
        return new AppUtilities.MessageDialogItem("title", "line 1\nline 2", buttons[0], buttons.length > 1 ? buttons[1] : null, null) {
            @Override public void onAction() { heard.add("action"); }
            @Override public void onCancel2() { heard.add("cancel"); }
        };
    }

    @Test
    public void aTappedButtonRunsItsActionAndTheBannersComeBackWhenTheQueueIsEmpty() {
        started = StartedApp.start();
        GameContext app = started.app;
        surface(app);
        started.settle();
        BannerAd banner = ((AdController2) app.adController).banners.get(0);
        // The banner's visibility is only checked once it has an ad view.
        banner.adView = new View(started.activity); // a banner that has its ad
        List<String> heard = new ArrayList<>();
        app.utils.enqueueDialog(dialog(heard, "Yes", "No"));
        frames(started, 15);
        // Banners are hidden while a dialog is open.
        assertEquals(View.INVISIBLE, banner.adContainer.getVisibility());

        tap(started, 5, 5); // outside every button: nothing happens
        assertTrue(heard.isEmpty());
        tapButton(started, 0);
        assertEquals(List.of("action"), heard);
        assertNull(app.utils.dialogQueue.head);
        // They come back once the queue is empty.
        assertEquals(View.VISIBLE, banner.adContainer.getVisibility());
    }

    @Test
    public void backPressesTheLastButtonOfTheFrontDialogThenTheInfoAlertQueuedBehindIt() {
        started = StartedApp.start();
        GameContext app = started.app;
        surface(app);
        List<String> heard = new ArrayList<>();
        app.utils.enqueueDialog(dialog(heard, "Yes", "No"));
        AppUtilities.MessageDialogItem info = app.utils.createInfoDialog("Note", "Saved");
        // An info dialog is queued with pendingDismiss already set.
        assertTrue(info.pendingDismiss);
        frames(started, 1);

        // true means the dialog consumed back; it pressed the last button, "No", which runs
        // onCancel2.
        assertTrue(started.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        frames(started, 10);
        assertEquals(List.of("cancel"), heard);
        assertSame(info, app.utils.dialogQueue.head);
        started.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        frames(started, 10);
        assertNull(app.utils.dialogQueue.head);
        // Back taken by dialogs opens no exit dialog and leaves the game running.
        assertNull(app.exitDialog);
        assertTrue(app.isRunning);
    }

    @Test
    public void aTapOnAChoicesDrawnLineSelectsThatChoiceAndOnTheTitleNone() {
        started = StartedApp.start();
        GameContext app = started.app;
        surface(app);
        app.utils.enqueueDialog(new AppUtilities.MessageDialogItem("title", "line 1\nline 2", "OK", null, null) {});
        AppUtilities.MessageDialogItem.ChoiceItem easy = new AppUtilities.MessageDialogItem.ChoiceItem("Easy") {};
        AppUtilities.MessageDialogItem.ChoiceItem hard = new AppUtilities.MessageDialogItem.ChoiceItem("Hard") {};
        app.utils.addDialogOption(easy);
        app.utils.addDialogOption(hard);
        frames(started, 15);
        // five lines (title, two message lines, two choices) 20 apart, 7 more below the title, centred in the
        // frame's middle row; the frame is 36 + 107 high and ends 1 above the button row
        float frameEnd = app.utils.dialogQueue.head.buttonPosY[0] + 1;
        // The frame is 143 high, so frameEnd - 114 is 29 below the frame top.
        tap(started, 320, frameEnd - 114); // the title's line
        assertFalse(easy.selected || hard.selected);
        tap(started, 320, frameEnd - 52); // the first choice's line
        assertTrue(easy.selected && !hard.selected);
        tap(started, 320, frameEnd - 23); // the second choice's line
        assertTrue(hard.selected);
        assertEquals(-1, app.utils.dialogQueue.head.state); // still open: a choice is no button
    }
}
