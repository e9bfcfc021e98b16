/*
 * Checks MyPhoton, an activity that joins a random room through joinRandom and passes received
 * data to a listener. The test drives it by running the main looper one message at a time and
 * sleeping while that looper is empty. The first test records each state change it sees, checks
 * the connect order, checks that sent data comes back to the listener after the game start, and
 * checks that _destroy disconnects and finishes the activity. The second runs with no listener and
 * checks that a system destroy leaves no pump task behind.
 */
package jp.selvevik.photonUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MyPhotonTest {
    /**
     * Everything the listener was told, in order; pumpUntil waits on its size.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Distinct states in the order seen, with a new entry only when the state differs from the
     * last one.
     */
    private final List<Integer> states = new ArrayList<>();

    @Test
    public void joinsStartsTheGameEchoesDataAndDisconnectsOnDestroy() throws Exception {
        // the manifest declares it (getActivityInfo throws for an activity it lacks)
        RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), MyPhoton.class), 0);
        MyPhoton photon = Robolectric.buildActivity(MyPhoton.class).create().get();
        // Listner is an inner class, so it is built on photon, and each callback appends a line to
        // heard.
        photon.mListner = photon.new Listner() {
            public void didReceiveData(byte[] data) { heard.add(new String(data, StandardCharsets.UTF_8)); }
            public void serverError(int code) { heard.add("error " + code); }
            public void startGame() { heard.add("start"); }
        };
        assertEquals(MyPhoton.Disconnected, photon.getState());

        photon.joinRandom();
        // Waits for the start notice, which is the first thing heard.
        pumpUntil(photon, 1);
        // The sampled order is connecting, then waiting in a room, then connected, with no other
        // state seen in between.
        assertEquals(Arrays.asList(MyPhoton.Connecting, MyPhoton.WaitingInRoom, MyPhoton.Connected), states);
        // The room holds two peers, and this side's player id is 2.
        assertEquals(2, photon.getConectedPeerNum());
        assertEquals(2, photon.getPlayerID(photon.getMyNo()));

        photon.sendReliableDataToOthers("move 3".getBytes(StandardCharsets.UTF_8));
        photon.sendUnreliableDataToOthers("pos 1,2".getBytes(StandardCharsets.UTF_8));
        // Waits for three things in all: the start plus both messages, so the unreliable message
        // must come back too.
        pumpUntil(photon, 3);
        assertEquals(Arrays.asList("start", "move 3", "pos 1,2"), heard);

        photon._destroy();
        // Polls isFinishing for up to 8 s by sleeping, without running the looper.
        for (long end = System.currentTimeMillis() + 8000; !photon.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(photon.isFinishing());
        assertEquals(MyPhoton.Disconnected, photon.getState());
    }

    @Test
    public void playsOnWithNoListenerAndStopsItsPumpWhenTheSystemDestroysIt() throws Exception {
        ActivityController<MyPhoton> controller = Robolectric.buildActivity(MyPhoton.class).create();
        MyPhoton photon = controller.get(); // onCreate leaves the listener null
        photon.joinRandom();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs three main-looper tasks; if connected before the third, it sends data so that the
        // echo arrives while no listener is set.
        for (int runs = 0; runs < 3; ) {
            if (photon.getState() == MyPhoton.Connected && runs == 2) {
                photon.sendReliableDataToOthers("move 3".getBytes(StandardCharsets.UTF_8));
            }
            if (looper.isIdle()) Thread.sleep(10); else { looper.runOneTask(); runs++; }
        }
        assertEquals(MyPhoton.Connected, photon.getState()); // the start and the echo reached no listener, and threw nothing

        controller.destroy(); // not through _destroy
        // The waits span several 100 ms pump periods, so a pump that was still running would have
        // left a task on the looper.
        Thread.sleep(150);
        looper.idle();
        Thread.sleep(350);
        assertTrue(looper.isIdle());
    }

    /** Runs the main looper one message at a time (MyPhoton's 100 ms run() pump) until the listener heard n things. */
    private void pumpUntil(MyPhoton photon, int n) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Gives up after 5 s, and the caller's asserts then show what never arrived.
        for (long end = System.currentTimeMillis() + 5000; heard.size() < n && System.currentTimeMillis() < end; ) {
            int state = photon.getState();
            // Samples the state before each step and records it only when it changes.
            if (states.isEmpty() || states.get(states.size() - 1) != state) states.add(state);
            // Sleeps while the looper is empty so other threads can post to it; otherwise runs
            // exactly one task.
            if (looper.isIdle()) Thread.sleep(10); else looper.runOneTask();
        }
        // Records the state reached by the last task, which the loop never sampled.
        int state = photon.getState();
        if (states.get(states.size() - 1) != state) states.add(state);
    }
}
