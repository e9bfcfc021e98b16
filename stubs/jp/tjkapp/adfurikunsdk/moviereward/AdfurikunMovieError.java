// Stand-in for the Adfurikun SDK's movie ad error, used by the Kotlin workers and by the game's
// AdController2 (which reads errorType).
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdfurikunMovieError {
    public enum MovieErrorType { PLAYER_ITEM_LOAD_FAILURE, PLAYER_ITEM_PLAY_FAILURE }

    public final MovieErrorType errorType;

    public AdfurikunMovieError(MovieErrorType errorType) {
        this.errorType = errorType;
    }
}
