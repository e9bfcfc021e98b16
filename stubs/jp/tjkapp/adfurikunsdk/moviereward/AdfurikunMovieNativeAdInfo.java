// Stand-in for the Adfurikun SDK's native ad information: which worker, network and placement, and
// the network's ad parts.
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdfurikunMovieNativeAdInfo {
    public final NativeAdWorker worker;
    public final String adNetworkKey;
    public final String placementId;
    public final FanParts parts;

    public AdfurikunMovieNativeAdInfo(NativeAdWorker worker, String adNetworkKey, String placementId, FanParts parts) {
        this.worker = worker;
        this.adNetworkKey = adNetworkKey;
        this.placementId = placementId;
        this.parts = parts;
    }
}
