// Stand-in for Tapjoy's placement (com.tapjoy.TJPlacement): requesting content does nothing and its
// listener is never called by the stand-in. A test may drive getListener().
package com.tapjoy;

public class TJPlacement {
    private final TJPlacementListener listener;

    TJPlacement(TJPlacementListener listener) {
        this.listener = listener;
    }

    public void requestContent() {
    }

    public TJPlacementListener getListener() {
        return listener;
    }
}
