// Stand-in for nend's interstitial video (net.nend.android.NendAdInterstitialVideo); see NendAdVideo.
package net.nend.android;

import android.content.Context;

public class NendAdInterstitialVideo extends NendAdVideo {
    private boolean muteStartPlaying = true;

    public NendAdInterstitialVideo(Context context, int spotId, String apiKey) {
        super(context, spotId, apiKey);
    }

    public void setAdListener(NendAdVideoListener listener) {
        this.listener = listener;
    }

    /**
     * This stub only stores the flag, whereas nend uses it to decide whether the video starts
     * muted.
     */
    public void setMuteStartPlaying(boolean mute) {
        muteStartPlaying = mute;
    }
}
