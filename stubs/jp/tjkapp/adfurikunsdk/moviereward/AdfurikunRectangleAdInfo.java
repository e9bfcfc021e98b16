// Stand-in for the Adfurikun SDK's rectangle ad information (a native ad shown as a rectangle).
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdfurikunRectangleAdInfo extends AdfurikunMovieNativeAdInfo {
    public AdfurikunRectangleAdInfo(NativeAdWorker worker, String adNetworkKey, String placementId, FanParts parts) {
        super(worker, adNetworkKey, placementId, parts);
    }
}
