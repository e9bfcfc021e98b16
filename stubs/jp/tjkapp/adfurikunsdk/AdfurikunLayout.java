// Stand-in for the Adfurikun SDK's rotating banner/icon view (legacy API), as the game's Java code
// calls it. No Adfurikun server is reached, so it stays an empty view.
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdfurikunLayout extends FrameLayout {
    private String appKey;
    private int transitionType;

    public AdfurikunLayout(Context context) {
        super(context);
    }

    public void setAdfurikunAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setTransitionType(int transitionType) {
        this.transitionType = transitionType;
    }

    public void startRotateAd() {
    }

    public void stopRotateAd() {
    }

    public void restartRotateAd() {
    }

    public void nextAd() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void destroy() {
    }
}
