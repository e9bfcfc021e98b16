// Stand-in for the Five ad SDK's ad interface (com.five_corp.ad.FiveAdInterface).
package com.five_corp.ad;

public interface FiveAdInterface {
    String getSlotId();
    FiveAdState getState();
    void enableSound(boolean enabled);
    void setListener(FiveAdListener listener);
    void loadAdAsync();
    void show();
}
