// Stand-in for nend's reward item (net.nend.android.NendAdRewardItem).
package net.nend.android;

public class NendAdRewardItem {
}
