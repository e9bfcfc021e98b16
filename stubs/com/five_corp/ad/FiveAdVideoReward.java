// Stand-in for the Five ad SDK's FiveAdVideoReward (com.five_corp.ad.FiveAdVideoReward); see FiveAdStandIn.
package com.five_corp.ad;

import android.app.Activity;

public class FiveAdVideoReward extends FiveAdStandIn {
    public FiveAdVideoReward(Activity activity, String slotId) {
        super(slotId);
    }
}
