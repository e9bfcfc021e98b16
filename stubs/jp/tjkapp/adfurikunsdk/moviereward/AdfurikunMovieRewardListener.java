// Stand-in for the Adfurikun SDK's movie reward listener.
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunMovieRewardListener {
    void onPrepareSuccess();
    void onPrepareFailure(AdfurikunMovieError error);
    void onStartPlaying(MovieRewardData data);
    void onFinishedPlaying(MovieRewardData data);
    void onFailedPlaying(MovieRewardData data);
    void onAdClose(MovieRewardData data);
}
