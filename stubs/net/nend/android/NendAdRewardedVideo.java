// Stand-in for nend's rewarded video (net.nend.android.NendAdRewardedVideo); see NendAdVideo.
package net.nend.android;

import android.content.Context;

public class NendAdRewardedVideo extends NendAdVideo {
    public NendAdRewardedVideo(Context context, int spotId, String apiKey) {
        super(context, spotId, apiKey);
    }

    public void setAdListener(NendAdRewardedListener listener) {
        this.listener = listener;
    }
}
