// Stand-in for the Adfurikun SDK's banner ad information: which worker, ad kind and placement.
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdfurikunBannerAdInfo {
    public final BannerWorker worker;
    public final String title;
    public final String placementId;

    public AdfurikunBannerAdInfo(BannerWorker worker, String title, String placementId) {
        this.worker = worker;
        this.title = title;
        this.placementId = placementId;
    }
}
