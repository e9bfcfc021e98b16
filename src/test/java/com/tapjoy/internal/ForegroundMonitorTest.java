/*
 * Checks that ForegroundMonitor.updateBackground sends a state change to the WebViews in the
 * TrackerRegistry, and to the listener, only while the monitor is registered and only when the
 * state really changes. The listener hears true on foregrounding and false on backgrounding.
 */
package com.tapjoy.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForegroundMonitorTest {
    private final ForegroundMonitor monitor = ForegroundMonitor.getInstance();
    private final List<Boolean> heard = new ArrayList<>();

    /**
     * The monitor and the registry are shared singletons, so each test resets them here.
     */
    @After
    public void clear() {
        TrackerRegistry.getInstance().entries.clear();
        monitor.registered = false;
        monitor.background = false;
        monitor.listener = null;
    }

    @Test
    public void aRealChangeReachesLiveViewsAndTheListenerOnlyWhileRegistered() {
        WebView live = new WebView(RuntimeEnvironment.getApplication());
        ViewRef cleared = new ViewRef(new WebView(RuntimeEnvironment.getApplication()));
        // This entry's reference is cleared; it stays in the registry beside the live one, and the
        // updates below must not fail on it.
        cleared.reference.clear();
        TrackerRegistry.getInstance().entries.add(new TrackerEntry(new ViewRef(live)));
        TrackerRegistry.getInstance().entries.add(new TrackerEntry(cleared));
        monitor.listener = heard::add;

        // The monitor is not registered yet, so nothing is loaded into the view and the listener
        // hears nothing.
        ForegroundMonitor.updateBackground(monitor, true);
        assertNull(shadowOf(live).getLastLoadedUrl());
        assertEquals(0, heard.size());

        monitor.registered = true;
        ForegroundMonitor.updateBackground(monitor, false);
        assertEquals("javascript:omidBridge.setState('foregrounded')", shadowOf(live).getLastLoadedUrl());
        assertEquals(List.of(true), heard);

        // Repeating the same state is not a change, so the listener is not called again.
        ForegroundMonitor.updateBackground(monitor, false);
        assertEquals(1, heard.size());
        ForegroundMonitor.updateBackground(monitor, true);
        assertEquals("javascript:omidBridge.setState('backgrounded')", shadowOf(live).getLastLoadedUrl());
        assertEquals(List.of(true, false), heard);
    }
}
