// Stand-in for the Five ad SDK's FiveAdInterstitial (com.five_corp.ad.FiveAdInterstitial); see FiveAdStandIn.
package com.five_corp.ad;

import android.app.Activity;

public class FiveAdInterstitial extends FiveAdStandIn {
    public FiveAdInterstitial(Activity activity, String slotId) {
        super(slotId);
    }
}
