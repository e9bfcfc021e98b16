// Stand-in for the Adfurikun SDK's movie reward play data: which network played.
package jp.tjkapp.adfurikunsdk.moviereward;

public class MovieRewardData {
    public String adnetworkName;
}
