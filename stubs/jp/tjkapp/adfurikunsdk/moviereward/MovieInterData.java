// Stand-in for the Adfurikun SDK's movie interstitial play data.
package jp.tjkapp.adfurikunsdk.moviereward;

public class MovieInterData {
}
