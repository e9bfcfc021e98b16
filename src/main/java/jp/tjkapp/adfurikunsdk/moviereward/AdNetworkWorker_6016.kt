/*
 * Wraps the Facebook Audience Network SDK as one mediation worker, serving a rewarded video or an
 * interstitial according to isInterstitial. initWorker must run first, because it reads
 * placement_id from extra and sets the test flags; without a non-blank ID, preload does nothing.
 * preload builds a new SDK ad, and that ad's listener moves it into rewardAd or interstitialAd on
 * onAdLoaded; isPrepared and play then read the stored ad. The loading flag is shared between
 * preload and the listeners: it is set when a request starts and cleared on every load or error
 * callback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.S2SRewardedVideoAdListener

/**
 * Mediation worker for the Facebook Audience Network, serving either a rewarded video or an
 * interstitial depending on isInterstitial.
 */
internal open class AdNetworkWorker_6016: AdNetworkWorker() {

    override val adNetworkKey: String get() {
        return "6016"
    }

    override val adNetworkName: String get() {
        return "Facebook Audience Networks"
    }

    override val isProvideTestMode get() = true

    /**
     * Holds only an ad whose load finished for the configured placement; it is set from onAdLoaded
     * and released in destroy.
     */
    private var rewardAd: RewardedVideoAd? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Read in initWorker; it stays null when there is no activity on the first call, which makes
     * preload a no-op.
     */
    private var placementId: String? = null
    /**
     * Copied from Util.isTestMode in initWorker; when true, isPrepared uses isDisabled instead of
     * the SDK's invalidation check.
     */
    private var testMode = false

    /**
     * Releases both SDK ads and clears the fields, so isPrepared returns false until another load
     * succeeds.
     */
    override fun destroy() {
        rewardAd?.destroy()
        interstitialAd?.destroy()
        rewardAd = null
        interstitialAd = null
    }

    override fun initWorker() {

        val activity: Activity? = this.activity

        // Without an activity the worker stays unconfigured, and preload then has no placement to
        // request.
        activity ?: return

        // get placement ID
        placementId = extra?.getString("placement_id")

        // A blank ID is still stored, but preload rejects it through isBlank, so no request is
        // ever made.
        if (placementId.isNullOrBlank()) {
            LogUtil.debug_e("adfurikun", logPrefix + ": init is failed. placement_id is empty")
            return
        }

        // Autoplay is set through static AdSettings calls, so the setting is process-wide rather
        // than tied to this worker's ads.
        AdSettings.setVideoAutoplay(true)
        AdSettings.setVideoAutoplayOnMobile(true)

        //テストモードをチェック
        if (AdSettings.isTestMode(activity.applicationContext)) {
            // The test ad type and this device's test registration are applied only when the SDK
            // itself reports test mode.
            AdSettings.setTestAdType(AdSettings.TestAdType.VIDEO_HD_16_9_46S_APP_INSTALL)
            AdSettings.addTestDevice(TestModeInfo.getFanHash())
        }

        testMode = Util.isTestMode()
    }

    override fun isEnable(): Boolean {
        return isEnable(adNetworkKey, "com.facebook.ads.AdSettings")
    }

    /**
     * Checks only the ad that matches the current format, and a null ad gives false. For example,
     * a loaded rewarded ad with testMode off stays ready until the SDK marks it invalidated; with
     * testMode on, invalidation is ignored and isDisabled decides.
     */
    override val isPrepared: Boolean get() {
        var ret = false

        if (!isInterstitial) {
            rewardAd?.let { ad ->
                ret = ad.isAdLoaded && (if(testMode) !isDisabled() else !ad.isAdInvalidated)
            }

        } else {
            interstitialAd?.let { ad ->
                ret = ad.isAdLoaded && (if(testMode) !isDisabled() else !ad.isAdInvalidated)
            }
        }

        LogUtil.debug("adfurikun", "$logPrefix: try isPrepared: $ret")
        return ret
    }

    /**
     * super.play runs before show, and the playing flag is set after show returns, whether or not
     * an ad was stored.
     */
    override fun play() {
        super.play()

        if (!isInterstitial) {
            rewardAd?.show()
        } else {
            interstitialAd?.show()
        }

        setPlaying(true)
    }

    override fun preload() {

        // Each preload builds a fresh ad object with its own listener, none while a load is in
        // flight; the stored field only changes once onAdLoaded confirms the placement, and the ad
        // it held is destroyed then.
        placementId?.let { placementId ->
            if (placementId.isBlank() || loading) return@preload

            // isInterstitial picks which factory runs; each factory returns null when the activity
            // is gone, and the load is then skipped.
            if (!isInterstitial) {
                createRewardedAd(placementId)?.let {
                    // The loading guard keeps a second request from starting while one is in
                    // flight; every listener callback that ends a load resets loading to false.
                    if (!it.isAdLoaded && !loading) {
                        loading = true
                        it.loadAd()
                    }
                }
            } else {
                createInterstitialAd(placementId)?.let {
                    if (!it.isAdLoaded && !loading) {
                        loading = true
                        it.loadAd()
                    }
                }
            }
        }

    }

    /**
     * Builds a rewarded ad on the application context and attaches its listener. The ad is not
     * kept here; onAdLoaded stores it only if its placementId matches.
     */
    private fun createRewardedAd(placementId: String): RewardedVideoAd? {

        activity?.let {

            // Create an rewarded video ad with the placement_id
            return RewardedVideoAd(it.applicationContext, placementId).apply {

                // Create the rewarded video ad listener
                val rewardedVideoAdListener = object : S2SRewardedVideoAdListener {
                    override fun onError(ad: Ad?, error: AdError?) {
                        // Clearing loading first lets the next preload start a fresh request after
                        // a failure.
                        loading = false

                        // When disabled the error also finishes playback; otherwise it is reported
                        // with this network's key, as on the interstitial path.
                        if(isDisabled()) {
                            // Missing error details default to code 0 and an empty message.
                            val errorCode = error?.errorCode ?: 0
                            val errorMessage = error?.errorMessage ?: ""

                            LogUtil.debug("adfurikun", "$logPrefix: Listener.onError errorCode=$errorCode, errorMessage=$errorMessage")
                            notifyError(errorCode, errorMessage)
                            notifyFinish()
                        } else {
                            notifyError(adNetworkKey, error?.errorCode ?: 0, error?.errorMessage ?: "")
                        }
                    }

                    override fun onAdLoaded(ad: Ad?) {
                        loading = false
                        ad?.let {
                            // placementId here is the function parameter, so a match means the ad
                            // loaded for the placement it was created with. The previous ad is
                            // destroyed before the swap, so at most one loaded ad is kept. A null
                            // ad skips both notifications.
                            if (it.placementId == placementId) {
                                this@AdNetworkWorker_6016.rewardAd?.destroy()
                                // The cast holds because this listener is attached only to the
                                // RewardedVideoAd built in this function.
                                this@AdNetworkWorker_6016.rewardAd = it as RewardedVideoAd
                                notifyLoadFinish()
                            } else {
                                LogUtil.debug_e("adfurikun", "$logPrefix: Listener.onAdLoaded placementId unmatched")
                                notifyLoadFail()
                            }
                        }
                        // Logs the requested placement captured from the parameter, not the loaded
                        // ad's own ID.
                        LogUtil.debug("adfurikun", "$logPrefix: Listener.onAdLoaded placementId=$placementId")
                    }

                    override fun onAdClicked(ad: Ad?) {
                        LogUtil.debug("adfurikun", "$logPrefix: Listener.onAdClicked placementId=$placementId")
                    }

                    override fun onLoggingImpression(ad: Ad?) {
                        LogUtil.debug("adfurikun", "$logPrefix: Listener.onLoggingImpression")
                        if (!isShowing) {
                            notifyImpression()
                        }
                    }

                    override fun onRewardedVideoCompleted() {
                        LogUtil.debug("adfurikun", "$logPrefix: Listener.onRewardedVideoCompleted")
                        if (!isShowing) {
                            notifyPlayEnd()
                            rewarded = true
                        }
                    }

                    // Closing always ends the session: closed is reported before finish, whether
                    // or not the video completed.
                    override fun onRewardedVideoClosed() {
                        LogUtil.debug("adfurikun", "$logPrefix: Listener.onRewardedVideoClosed")
                        notifyClosed()
                        notifyFinish()
                    }

                    // Server-to-server reward results are only logged; the client-side reward flag
                    // is set in onRewardedVideoCompleted.
                    override fun onRewardServerSuccess() {
                        LogUtil.debug("adfurikun", "$logPrefix: [Server to Server] Listener.onRewardServerSuccess placementId=$placementId")
                    }

                    override fun onRewardServerFailed() {
                        LogUtil.debug("adfurikun", "$logPrefix: [Server to Server] Listener.onRewardServerFailed placementId=$placementId")
                    }
                }

                setAdListener(rewardedVideoAdListener)

            }


        }

        // Reached only when activity is null; otherwise the block above returns the new ad.
        return null
    }

    /**
     * Follows the same pattern as createRewardedAd with an interstitial listener; the returned ad
     * is stored only on a matching onAdLoaded, and null comes back when there is no activity.
     */
    private fun createInterstitialAd(placementId: String): InterstitialAd? {
        (activity)?.let {

            return InterstitialAd(it.applicationContext, placementId).apply {
                setAdListener(object: InterstitialAdListener {
                    override fun onInterstitialDisplayed(ad: Ad?) {
                        LogUtil.debug("adfurikun", "$logPrefix: Listener.onInterstitialDisplayed")
                    }

                    // Dismissal ends an interstitial, reporting play end, closed and finish in
                    // that order.
                    override fun onInterstitialDismissed(ad: Ad?) {
                        LogUtil.debug("adfurikun", "$logPrefix: Listener.onInterstitialDismissed")
                        notifyPlayEnd()
                        notifyClosed()
                        notifyFinish()
                    }

                    override fun onError(ad: Ad?, error: AdError?) {
                        val errorCode = error?.errorCode ?: 0
                        val errorMessage = error?.errorMessage ?: ""
                        LogUtil.debug("adfurikun", "$logPrefix : Listener.onError $errorCode $errorMessage")
                        loading = false
                        // As on the rewarded path, a disabled worker also finishes playback, while
                        // an enabled one reports the error under adNetworkKey.
                        if(isDisabled()) {
                            notifyError(errorCode, errorMessage)
                            notifyFinish()
                        } else {
                            notifyError(adNetworkKey, errorCode, errorMessage)
                        }
                    }

                    override fun onAdLoaded(ad: Ad?) {
                        LogUtil.debug("adfurikun", "$logPrefix: Listener.onAdLoaded")
                        loading = false
                        ad?.let {
                            // The comparison uses the parameter placementId captured by this
                            // listener, so an ad for another placement triggers notifyLoadFail
                            // instead of being stored.
                            if (it.placementId == placementId) {
                                interstitialAd?.destroy()
                                interstitialAd = it as InterstitialAd
                                notifyLoadFinish()
                            } else {
                                LogUtil.debug_e("adfurikun", "$logPrefix: Listener.onAdLoaded placementId unmatched")
                                notifyLoadFail()
                            }
                        }
                        LogUtil.debug("adfurikun", "$logPrefix: Listener.onAdLoaded placementId=$placementId")
                    }

                    override fun onAdClicked(ad: Ad?) {
                        LogUtil.debug("adfurikun", "$logPrefix: Listener.onAdClicked placementId=$placementId")
                    }

                    override fun onLoggingImpression(ad: Ad?) {
                        LogUtil.debug("adfurikun", "$logPrefix: Listener.onLoggingImpression")
                        if (!isShowing) {
                            notifyImpression()
                            rewarded = true
                        }
                    }
                })
            }
        }

        return null
    }

    companion object

}
