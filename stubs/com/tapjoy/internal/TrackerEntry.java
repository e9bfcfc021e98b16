// Stand-in for the Tapjoy SDK's internal tracker of one ad view (Open Measurement): holds the view's reference.
package com.tapjoy.internal;

public class TrackerEntry {
    ViewRef viewRef;

    public TrackerEntry(ViewRef viewRef) {
        this.viewRef = viewRef;
    }
}
