// Stand-in for nend's rewarded video listener (net.nend.android.NendAdRewardedListener).
package net.nend.android;

public interface NendAdRewardedListener extends NendAdVideoListener {
    void onRewarded(NendAdVideo video, NendAdRewardItem item);
}
