/*
 * Checks the native dialogs against a started app: the loading dialog, which closes only when its
 * last outstanding token is removed, and the agreement dialog built from a raw text file. Each
 * test stores its StartedApp in the shared field for the teardown to close. It settles pending UI
 * work before looking up the dialog through Robolectric's shadows. A ProgressDialog shadow runs a
 * token removal on a worker while the loading dialog is still being built.
 */
package jp.obdeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

/** The native dialogs AppUtilities shows: the loading dialog and the agreement read from res/raw. */
@RunWith(RobolectricTestRunner.class)
public class LoadingAndAgreementTest {
    /**
     * One test reassigns this through restart, so the teardown closes whichever instance is
     * current.
     */
    private StartedApp started;

    @After
    public void stop() {
        started.close();
    }

    @Test
    public void theLoadingDialogSwallowsBackAndClosesWithItsLastToken() {
        started = StartedApp.start();
        AppUtilities utils = started.app.utils;
        // Two tokens are outstanding, so the dialog must outlive the removal of either one alone.
        int first = utils.beginLoading();
        int second = utils.beginLoading();
        started.settle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // A full back press (down then up) must leave the dialog showing, which the assertion
        // after the removals confirms.
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // An unknown token must be ignored rather than count towards closing.
        utils.removePendingToken(99); // an unknown token
        utils.removePendingToken(first);
        assertTrue(loading.isShowing());
        utils.removePendingToken(second);
        assertFalse(loading.isShowing());
    }

    /** Test-only: while the UI thread builds the loading dialog, a worker runs {@code removal} until it ends or waits. */
    @Implements(ProgressDialog.class)
    public static class RemovalWhileBuilt extends ShadowProgressDialog {
        static Runnable removal;
        static Thread worker;

        @Implementation
        @Override
        protected void setCanceledOnTouchOutside(boolean cancel) {
            // The worker starts from inside the dialog's build step, so the removal overlaps
            // construction.
            worker = new Thread(removal);
            worker.start();
            // Spins until the worker leaves RUNNABLE: either it has finished or it is blocked
            // waiting, for instance on something the build still holds.
            while (worker.getState() == Thread.State.RUNNABLE) {
                Thread.yield();
            }
            super.setCanceledOnTouchOutside(cancel);
        }
    }

    @Test
    @Config(shadows = RemovalWhileBuilt.class)
    public void aLastTokenRemovedOnAWorkerWhileTheDialogIsBuiltClosesIt() throws InterruptedException {
        started = StartedApp.start();
        AppUtilities utils = started.app.utils;
        int[] token = new int[1];
        // The token is taken on another thread and joined, so token[0] holds its value before the
        // removal closure reads it.
        Thread begin = new Thread(() -> token[0] = utils.beginLoading());
        begin.start();
        begin.join();
        // Must be set before settle, because settle builds the dialog and so runs the shadow.
        RemovalWhileBuilt.removal = () -> utils.removePendingToken(token[0]);
        started.settle();
        // The second settle runs any UI work the worker posted before the dialog is checked.
        RemovalWhileBuilt.worker.join();
        started.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private AlertDialog showAgreement(String file) {
        started.app.utils.showAgreementFromRaw("Terms", file, true);
        started.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void agreeingIsStoredSoTheAgreementIsNotShownAgainAfterARestart() {
        started = StartedApp.start();
        AlertDialog dialog = showAgreement("agreement");
        // The agreement's content is a ScrollView whose first child holds the file's text.
        TextView text = (TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Terms of use\n"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started.settle();
        assertEquals(1, started.app.utils.readPrefInt("alertAgreement", "agreement", 0));

        started = started.restart();
        // Clears the last dialog, so a null result afterwards proves nothing new was shown.
        ShadowAlertDialog.reset();
        assertNull(showAgreement("agreement"));
        assertNull(showAgreement("no_such_text")); // a missing raw file shows nothing
        assertFalse(started.activity.isFinishing());
    }

    @Test
    public void disagreeingFinishesTheActivity() {
        started = StartedApp.start();
        showAgreement("agreement").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        started.settle();
        assertTrue(started.activity.isFinishing());
        // Disagreeing stores nothing, so the read falls back to its default of 0.
        assertEquals(0, started.app.utils.readPrefInt("alertAgreement", "agreement", 0));
    }
}
