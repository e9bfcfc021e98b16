// Stand-in for the Tapjoy SDK's internal registry of live ad-view trackers (Open Measurement), which
// ForegroundMonitor walks; not published. A tracker adds its entry while its ad view lives.
package com.tapjoy.internal;

import java.util.ArrayList;
import java.util.Collection;

public final class TrackerRegistry {
    private static final TrackerRegistry instance = new TrackerRegistry();
    final Collection<TrackerEntry> entries = new ArrayList<>();

    public static TrackerRegistry getInstance() {
        return instance;
    }
}
