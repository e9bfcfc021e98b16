/*
 * Keeps one shared foreground/background flag for the app and spreads changes to it.
 * updateBackground stores a changed flag and, only while registered is set, calls dispatchState,
 * which sends a setState call through ScriptBridge to each live view in TrackerRegistry, then
 * tells the listener.
 */
package com.tapjoy.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;

import java.util.Collections;

public final class ForegroundMonitor {
    @SuppressLint("StaticFieldLeak")
    private static ForegroundMonitor instance = new ForegroundMonitor();
    public Context context;
    public BroadcastReceiver receiver;

    public boolean registered;
    public boolean background;
    public ForegroundListener listener;

    public interface ForegroundListener {
        void onStateChanged(boolean foreground);
    }

    private ForegroundMonitor() {}

    // Records a new background state and, while registered, pushes it to the tracked views and the listener.
    static void updateBackground(ForegroundMonitor monitor, boolean background) {
        // Repeating the current state does nothing, so views and listener see only real
        // transitions.
        if (monitor.background != background) {
            monitor.background = background;
            // While unregistered the new state is still stored, so isForeground stays correct, but
            // nothing is sent.
            if (monitor.registered) {
                monitor.dispatchState();
                ForegroundListener listener = monitor.listener;
                if (listener != null) {
                    listener.onStateChanged(monitor.isForeground());
                }
            }
        }
    }

    public final void dispatchState() {
        boolean isForeground = !this.background;
        for (TrackerEntry entry : Collections.unmodifiableCollection(TrackerRegistry.getInstance().entries)) {
            String state;
            ViewRef viewRef = entry.viewRef;
            // Entries whose reference has been cleared are skipped rather than sent a state.
            boolean attached = viewRef.reference.get() != null;
            if (attached) {
                state = isForeground ? "foregrounded" : "backgrounded";
                ScriptBridge.getInstance().invoke(viewRef.getView(), "setState", state);
            }
        }
    }

    public final boolean isForeground() {
        return !this.background;
    }

    public static ForegroundMonitor getInstance() {
        return instance;
    }
}
