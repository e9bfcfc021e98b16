// Stand-in for the Adfurikun SDK's app wall listener (legacy API); the game passes none, so it
// declares no callback.
package jp.tjkapp.adfurikunsdk;

public interface OnAdfurikunWallAdFinishListener {
}
