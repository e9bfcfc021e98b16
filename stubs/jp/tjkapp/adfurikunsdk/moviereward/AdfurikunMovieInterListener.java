// Stand-in for the Adfurikun SDK's movie interstitial listener.
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunMovieInterListener {
    void onPrepareSuccess();
    void onPrepareFailure(AdfurikunMovieError error);
    void onStartPlaying(MovieInterData data);
    void onFinishedPlaying(MovieInterData data);
    void onFailedPlaying(MovieInterData data);
    void onAdClose(MovieInterData data);
}
