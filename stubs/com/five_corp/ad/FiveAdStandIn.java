// Not a Five SDK class: the common part of this stand-in's full-screen ads (FiveAdInterstitial,
// FiveAdVideoReward). No Five server is reached, so a load is never answered and nothing fills; the
// last ad asked to load and its listener are kept, so a test can answer it through that listener.
package com.five_corp.ad;

public abstract class FiveAdStandIn implements FiveAdInterface {
    public static FiveAdStandIn lastLoad;

    private final String slotId;
    private boolean soundEnabled = true;
    public FiveAdListener listener;

    protected FiveAdStandIn(String slotId) {
        this.slotId = slotId;
    }

    public String getSlotId() {
        return slotId;
    }

    /**
     * Unlike the SDK, stays NOT_LOADED after onFiveAdLoad.
     */
    public FiveAdState getState() {
        return FiveAdState.NOT_LOADED;
    }

    public void enableSound(boolean enabled) {
        soundEnabled = enabled;
    }

    public void setListener(FiveAdListener listener) {
        this.listener = listener;
    }

    public void loadAdAsync() {
        lastLoad = this;
    }

    public void show() {
    }
}
