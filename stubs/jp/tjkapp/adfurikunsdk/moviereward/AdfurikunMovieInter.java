// Stand-in for the Adfurikun SDK's movie interstitial entry class, as the game's AdController2
// calls it. The SDK's mediator (the Adfurikun server's network list and the workers it drives) is not
// rebuilt, so a load is never answered, nothing fills and the listener is only kept.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

public class AdfurikunMovieInter {
    private final String appId;
    private final Activity activity;
    private AdfurikunMovieInterListener listener;

    public AdfurikunMovieInter(String appId, Activity activity) {
        this.appId = appId;
        this.activity = activity;
    }

    public void setAdfurikunMovieInterListener(AdfurikunMovieInterListener listener) {
        this.listener = listener;
    }

    public void load() {
    }

    /**
     * Always false; in the Adfurikun SDK it turns true once an ad is prepared.
     */
    public boolean isPrepared() {
        return false;
    }

    public void play() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        listener = null;
    }
}
