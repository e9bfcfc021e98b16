package jp.obdeTia;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.android.vending.billing.StandInBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import studio.StudioServer;

/**
 * The app as it starts: the studio server stand-in on 127.0.0.1, the server-base setting pointed at it, the Play
 * billing stand-in as the Play Store's service, and the launcher run through create, start and resume.
 */
public final class StartedApp implements AutoCloseable {
    public final StudioServer server;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final GameContext app;

    private StartedApp(StudioServer server) {
        this.server = server;
        Analytics.baseUrl = server.baseUrl();
        // The Play Store's billing service is its stand-in, which answers unpaid (a test may declare it unbindable).
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new StandInBillingService());
        // Each test has its own files folder; the FileProvider keeps the first one it saw in a static cache.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        // setup() runs create, start, resume and makes the window visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = activity.appManager;
        // The launch's requests are answered before the test goes on.
        settle();
    }

    public static StartedApp start() {
        try {
            return new StartedApp(new StudioServer().start(0));
        } catch (java.io.IOException e) {
            // Unchecked, so the tests need not declare IOException.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A second launch on the same server and the same app files, after this one was destroyed. */
    public StartedApp restart() {
        // A full teardown first. The server stays up, and its request list keeps growing across
        // both launches.
        controller.pause().stop().destroy();
        return new StartedApp(server);
    }

    /**
     * Runs the main looper until the requests in flight are answered: stops once nothing reached the server and
     * nothing was left to run on the main thread for a quarter of a second (5 s at most).
     */
    public void settle() {
        long end = System.currentTimeMillis() + 5000;
        int quiet = 0;
        // Starts at -1, so the first round can never count as quiet.
        int seen = -1;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int now = server.requests().size();
            // Five quiet 50 ms rounds in a row (about 250 ms) with no new request and nothing
            // queued end the wait. Any activity resets the count.
            quiet = now == seen && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            seen = now;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag for the caller and skips the last idle.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Runs anything posted by the last answer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For a test that draws. The package-name key check stays in force: with no key the start leaves the
     * renderer's two quad buffers unset, and nothing is decoded. A drawing test begins behind the check by handing
     * the renderer the two buffers as a passing check would; the start never does.
     */
    public static void beginBehindKeyCheck(GameContext app) {
        // 32 bytes hold 8 floats each, direct and in native byte order.
        app.textRenderer.quadBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        app.textRenderer.texcoordBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    @Override
    public void close() {
        // Only stops the server; the activity is left as it is.
        server.stop();
    }
}
