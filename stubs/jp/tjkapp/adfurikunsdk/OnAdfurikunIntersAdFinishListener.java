// Stand-in for the Adfurikun SDK's interstitial listener (legacy API).
package jp.tjkapp.adfurikunsdk;

public interface OnAdfurikunIntersAdFinishListener {
    void onAdfurikunIntersAdClose(int index);
    void onAdfurikunIntersAdCustomClose(int index);
    void onAdfurikunIntersAdError(int index, int error);
    void onAdfurikunIntersAdMaxEnd(int index);
    void onAdfurikunIntersAdSkip(int index);
}
