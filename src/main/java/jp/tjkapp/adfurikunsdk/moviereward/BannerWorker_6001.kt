/*
 * Adapts Unity Ads banners to the banner worker base. initWorker reads game_id and placement_id,
 * passes GDPR consent as mediation metadata, and then either initialises UnityMonetization or, if
 * the SDK is already up, re-attaches the listeners. preload requests a banner from UnityBanners
 * and polls through retryLoadBanner while the SDK is still initialising. The banner listener
 * stores the loaded view in bannerView, which getNativeAdView returns and isPrepared checks, and
 * clears it on unload. Both listeners are created once and reused; destroy detaches them from the
 * SDK's static state.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.services.UnityServices
import com.unity3d.services.banners.IUnityBannerListener
import com.unity3d.services.banners.UnityBanners
import com.unity3d.services.core.properties.SdkProperties
import com.unity3d.services.monetization.IUnityMonetizationListener
import com.unity3d.services.monetization.UnityMonetization
import com.unity3d.services.monetization.placementcontent.core.PlacementContent

internal class BannerWorker_6001: BannerWorker() {

    override fun getAdNetworkKey(): String {
        return "6001"
    }

    override fun getAdNetworkName(): String {
        return "UnityAds"
    }

    override fun isProvideTestMode() = true

    /**
     * Built lazily by the getters below, so every registration hands the SDK the same instance.
     */
    private var monetizationListener: IUnityMonetizationListener? = null
    /**
     * Set by onUnityBannerLoaded and cleared on unload and in destroy; its presence gates
     * isPrepared and stops further retries.
     */
    private var bannerView: View? = null
    private var bannerListener: IUnityBannerListener? = null
    private var placementId: String? = null
    /**
     * Counts scheduled retries; it is reset to 0 on each preload that finds the SDK uninitialised.
     */
    private var retryCount: Int = 0
    private var retryTimeoutSeconds: Int = 3

    /**
     * Monetization callbacks are only logged, but initialize and setListener need a listener
     * instance.
     */
    private fun getMonetizationListener(): IUnityMonetizationListener? {

        if (monetizationListener == null) {

            monetizationListener = object: IUnityMonetizationListener {
                override fun onPlacementContentReady(placementId: String?, placementContent: PlacementContent?) {
                    LogUtil.debug("adfurikun", "${workerName()}: IUnityMonetizationListener.onPlacementContentReady placementId:$placementId")
                }

                override fun onPlacementContentStateChange(placementId: String?, placementContent: PlacementContent?, previousState: UnityMonetization.PlacementContentState?, newState: UnityMonetization.PlacementContentState?) {
                    LogUtil.debug("adfurikun", "${workerName()}: IUnityMonetizationListener.onPlacementContentStateChange placementId:$placementId")
                }

                override fun onUnityServicesError(error: UnityServices.UnityServicesError?, message: String?) {
                    LogUtil.debug("adfurikun", "${workerName()}: IUnityMonetizationListener.onUnityServicesError error:${error?.name}, message:$message")
                }
            }

        }

        return monetizationListener
    }

    /**
     * Unregisters both listeners from the static UnityMonetization and UnityBanners state so they
     * stop reaching this worker, then destroys the banner.
     */
    override fun destroy() {
        super.destroy()

        UnityMonetization.setListener(null)
        UnityBanners.setBannerListener(null)
        UnityBanners.destroy()
        bannerView = null

    }

    override fun getNativeAdView(): View? {
        return bannerView
    }

    /**
     * A missing activity, extras bundle or game_id skips setup silently. A blank placement_id logs
     * and returns before any GDPR metadata or initialisation.
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${workerName()}: init")

        // Test mode follows the SDK's setting; debug mode below is enabled only with it.
        mIsTestMode = Util.isTestMode()

        // Initialize SDK with your Game ID
        currentActivity()?.let {
            getExtras()?.let { bundle ->
                bundle.getString("game_id")?.let { gameId ->

                    // get placement ID
                    placementId = getExtras()?.getString("placement_id")

                    if (placementId.isNullOrBlank()) {
                        LogUtil.debug_e("adfurikun", "${workerName()}: init is failed. placement_id is empty")
                        return
                    }

                    // GDPR
                    MediationMetaData(it).apply {
                        set("gdpr.consent", AdfurikunMovieOptions.getGdprConsent())
                        commit()
                    }

                    // initialize receives only the monetization listener. The banner listener is
                    // attached directly when the SDK is already up, and by preload when it is not.
                    if (!SdkProperties.isInitialized()) {
                        UnityMonetization.initialize(it, gameId, getMonetizationListener(), mIsTestMode)
                    } else {
                        UnityMonetization.setListener(getMonetizationListener())
                        UnityBanners.setBannerListener(getBannerListener())
                    }

                    // Debug logging turns on if either the SDK-wide flag or this worker's test
                    // mode is set.
                    UnityAds.setDebugMode(AdfurikunSdk.isTestMode() || mIsTestMode)
                }
            }
        }

    }

    override fun isEnable(): Boolean {
        return isEnable(getAdNetworkKey(), "com.unity3d.ads.UnityAds")
    }

    /**
     * Requires a non-empty placement ID and a loaded view. For example, after
     * onUnityBannerUnloaded clears bannerView, it returns false until the next load.
     */
    override fun isPrepared(): Boolean {
        val ret = !placementId.isNullOrEmpty() && bannerView != null
        LogUtil.debug("adfurikun", "${workerName()}: try isPrepared: $ret")
        return ret
    }

    /**
     * Apart from the base play, this only logs when the placement ID is empty; the view itself is
     * handed out through getNativeAdView.
     */
    override fun play() {
        super.play()

        placementId?.let {
            if (it.isEmpty()) {
                LogUtil.debug("adfurikun", "${workerName()} : play error:placement_id is null")
            }
        }

    }

    override fun preload() {
        super.preload()
        // Before SDK initialisation finishes, retryLoadBanner polls until it has and then requests
        // the load.
        if (!SdkProperties.isInitialized()) {
            UnityMonetization.setListener(getMonetizationListener())
            UnityBanners.setBannerListener(getBannerListener())
            retryCount = 0
            retryLoadBanner()
        } else {
            currentActivity()?.let { activity ->
                LogUtil.debug("adfurikun", "${workerName()} : preload() loadBanner")
                // The result arrives through the banner listener, not as a return value.
                UnityBanners.loadBanner(activity, placementId)
            }
        }
    }

    /**
     * Each callback maps a Unity banner event to a base notification; load and unload are the only
     * ones that change bannerView.
     */
    private fun getBannerListener(): IUnityBannerListener? {

        if (bannerListener == null) {
            bannerListener = object: IUnityBannerListener {
                override fun onUnityBannerClick(placementId: String) {
                    LogUtil.debug("adfurikun", "${workerName()}: onUnityBannerShow $placementId click")
                    notifyClick()
                }

                override fun onUnityBannerError(message: String) {
                    LogUtil.debug("adfurikun", "${workerName()}: onUnityBannerError Banner error: $message")
                    // Every banner error is reported as PLAYER_ITEM_LOAD_FAILURE under this
                    // network's key; the message is only logged.
                    notifyError(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE), getAdNetworkKey())
                }

                override fun onUnityBannerHide(placementId: String) {
                    LogUtil.debug("adfurikun", "${workerName()}: onUnityBannerHide $placementId hide")
                }

                override fun onUnityBannerLoaded(placementId: String, view: View) {
                    bannerView = view
                    LogUtil.debug("adfurikun", "${workerName()}: onUnityBannerLoaded Banner loaded")
                    notifyBannerLoaded(AdfurikunBannerAdInfo(this@BannerWorker_6001, "Banner", this@BannerWorker_6001.placementId))
                }

               override fun onUnityBannerShow(placementId: String) {
                   LogUtil.debug("adfurikun", "${workerName()}: onUnityBannerShow $placementId show")
                   // A show is reported as a movie start immediately followed by a finish with
                   // false.
                   notifyMovieStart()
                   notifyMovieFinish(false)
               }

               override fun onUnityBannerUnloaded(placementId: String) {
                   bannerView = null
                   LogUtil.debug("adfurikun", "${workerName()}: onUnityBannerUnloaded $placementId unloaded")
               }
            }

        }

        return bannerListener
    }

    /**
     * Returns at once once bannerView exists, so a banner that loads during polling ends the
     * chain.
     */
    private fun retryLoadBanner() {

        if (bannerView == null) {
            // Polls every 300 ms while retryCount * 300 stays under the timeout: with 3 seconds
            // that allows 10 retries (0..2700 ms) before giving up. Once the SDK has initialised,
            // the banner is requested.
            if (SdkProperties.isInitialized()) {
                currentActivity()?.let { activity -> UnityBanners.loadBanner(activity, placementId) }
            } else if(retryCount * 300L < retryTimeoutSeconds * 1000L) {
                retryCount ++
                AdfurikunSdk.getInstance().postDelayed(object : Runnable {
                    override fun run() {
                        loading = false
                        retryLoadBanner()
                    }
                }, 300L)
                LogUtil.detail("adfurikun", "${workerName()}: mPlacement is null. Retry")
            } else {
                LogUtil.detail("adfurikun", "${workerName()}: Retry Time Out")
            }
        }
    }

    companion object

}
