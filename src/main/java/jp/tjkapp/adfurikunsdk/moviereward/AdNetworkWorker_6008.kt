/*
 * Connects the Five ad SDK to the AdNetworkWorker base class. initWorker reads app_id and slot_id
 * from extra and calls FiveAd.initialize only if Five reports it is not yet initialized. preload
 * builds a FiveAdInterstitial or FiveAdVideoReward for the slot and loads it asynchronously, and
 * play shows it. One lazily created listener is shared by every ad object and turns Five callbacks
 * into the base class's prepare, play and notify calls. The isInterstitial flag decides which of
 * the two ad fields each step uses, and preload does nothing until initWorker has stored a slot id
 * and Five is initialized.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdInterstitial
import com.five_corp.ad.FiveAdListener
import com.five_corp.ad.FiveAdState
import com.five_corp.ad.FiveAdVideoReward
import java.util.EnumSet

class AdNetworkWorker_6008 : AdNetworkWorker() {
    /**
     * Set by initWorker from extra "slot_id"; preload returns early while it is null or blank.
     */
    private var slotId: String? = null
    /**
     * Only one of these two fields is used, as chosen by isInterstitial; preload replaces it with
     * a new object unless the current one is LOADED or a load is running.
     */
    private var interstitial: FiveAdInterstitial? = null
    private var rewardVideo: FiveAdVideoReward? = null
    private var listener: FiveAdListener? = null

    /**
     * 音声設定
     *
     */
    private fun applyMuteStatus() {
        if (activity == null) {
            return
        }

        if (isInterstitial) {
            interstitial?.let { setMuteStatus(it) }
        } else {
            rewardVideo?.let { setMuteStatus(it) }
        }
        return
    }

    /**
     * Builds the listener on the first call and returns the same instance after that, so every ad
     * object preload creates reports to this worker.
     */
    private fun getOrCreateListener(): FiveAdListener {
        if (listener == null) {
            listener = object : FiveAdListener {
                override fun onFiveAdStart(adInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", logPrefix + ": FiveAdListener.onFiveAdStart: slotId:" + adInterface.slotId)
                    // The start is reported only while a play is on (play() has set playing).
                    if (playing) {
                        notifyStartedPlaying()
                    }
                }

                override fun onFiveAdImpressionImage(adInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", logPrefix + ": FiveAdListener.onFiveAdReplay")
                }

                override fun onFiveAdLoad(adInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", logPrefix + ": FiveAdListener.onFiveAdLoad slotId:" + adInterface.slotId)
                    // A finished load is marked as successful only here; isPrepared also needs the
                    // object's state to be LOADED.
                    prepareSucceeded()
                }

                override fun onFiveAdClick(adInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "$logPrefix: FiveAdListener.onFiveAdClick")
                }

                override fun onFiveAdError(adInterface: FiveAdInterface, errorCode: FiveAdListener.ErrorCode) {
                    LogUtil.debug("adfurikun", logPrefix + ":FiveAdListener.onFiveAdError slotId:" + adInterface.slotId + ", errorCode:" + errorCode.name)
                    // Reports the failure under key "6008" with the Five error code's name, then
                    // marks the preparation as failed.
                    sendLoadFail(adNetworkKey, errorMessage = errorCode.name)
                    prepareFailed()
                }

                override fun onFiveAdClose(adInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", logPrefix + ": FiveAdListener.onFiveAdClose")
                    common?.let {
                        // In load mode 1 the next ad is loaded as soon as this one closes, before
                        // the play is marked as succeeded and closed.
                        if (it.mLoadMode == 1) {
                            preload()
                        }
                    }
                    playSucceeded()
                    notifyClosedPlaying()
                }

                override fun onFiveAdReplay(adInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "$logPrefix: FiveAdListener.onFiveAdReplay")
                    // A replay counts as a play start.
                    setPlayStarted(true)
                }

                override fun onFiveAdPause(adInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", logPrefix + ": FiveAdListener.onFiveAdPause")
                }

                override fun onFiveAdResume(adInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", logPrefix + ": FiveAdListener.onFiveAdResume")
                }

                override fun onFiveAdStall(adInterface: FiveAdInterface?) {
                    LogUtil.debug("adfurikun", logPrefix + ": FiveAdListener.onFiveAdStall")
                }

                override fun onFiveAdRecover(adInterface: FiveAdInterface?) {
                    LogUtil.debug("adfurikun", logPrefix + ": FiveAdListener.onFiveAdRecover")
                }

                override fun onFiveAdViewThrough(adInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", logPrefix + ": FiveAdListener.onFiveAdViewThrough")
                    // Completion is reported only while a play is on (play() has set playing).
                    if (playing) {
                        notifyCompletedPlaying()
                    }
                }
            }
        }

        return listener as FiveAdListener
    }

    override fun isEnable(): Boolean {
        return isEnable(adNetworkKey, "com.five_corp.ad.FiveAd")
    }

    override val adNetworkKey: String
        get() = "6008"

    override val adNetworkName: String
        get() = "Five"

    override val isProvideTestMode: Boolean
        get() = true

    /**
     * Given an activity other than the current one, this detaches the listener from both ad
     * objects, drops them, runs init with the new activity and returns false. A null or unchanged
     * activity returns true and leaves everything as it is.
     */
    override fun isNecessaryReload(activity: Activity?): Boolean {
        var necessary = true

        activity?.let {
            if (it != this.activity) {
                interstitial?.setListener(null)
                rewardVideo?.setListener(null)
                interstitial = null
                rewardVideo = null

                init(it)
                necessary = false
            }
        }

        return necessary
    }

    public override fun initWorker() {
        LogUtil.debug("adfurikun", "$logPrefix: five init") // for debug

        activity?.let {
            extra?.getString("app_id")?.let { appId ->
                slotId = extra?.getString("slot_id")
                // With a blank slot_id the SDK is not initialized, and slotId stays blank, so
                // preload never loads.
                if (slotId.isNullOrBlank()) {
                    LogUtil.debug_e("adfurikun", "$logPrefix: init is failed. slot_id is empty")
                } else {
                    // FIVEの初期化は一度しか呼ばないようにする
                    if (!FiveAd.isInitialized()) {
                        val config = FiveAdConfig(appId)
                        // Five is set up for the video-reward and 320x180 formats only.
                        config.formats = EnumSet.of(FiveAdFormat.VIDEO_REWARD, FiveAdFormat.W320_H180)
                        // Test mode is on whenever SDK-wide test mode is on; otherwise the
                        // worker's own mIsTestMode decides.
                        config.isTest = if (AdfurikunSdk.isTestMode()) true else mIsTestMode
                        FiveAd.initialize(it, config)
                    }
                }

            } ?: run {
                // Even after this failure, the package name below is still set, because that step
                // only needs an activity.
                LogUtil.debug_e("adfurikun", "$logPrefix: init is failed. app_id is empty")
            }

            // 連携したいネットワークのパッケージネーム
            setPackageName(extra?.getString("package_name"))
        }
    }

    override val isPrepared: Boolean
        get() {
            // Ready only when the object for the current format exists, Five reports LOADED and
            // the loading flag is clear. For example, LOADED while loading is true gives false.
            val result = if (isInterstitial) {
                interstitial != null && interstitial!!.state == FiveAdState.LOADED && !loading
            } else {
                rewardVideo != null && rewardVideo!!.state == FiveAdState.LOADED && !loading
            }
            LogUtil.debug("adfurikun", "$logPrefix: try isPrepared: $result")
            return result
        }

    override fun play() {
        // Order: base play, then show(), then the sound setting, then playing=true. The start and
        // view-through callbacks act only once playing is true.
        super.play()
        if (isInterstitial) {
            interstitial?.show()
        } else {
            rewardVideo?.show()
        }
        applyMuteStatus()
        setPlaying(true)
    }

    override fun preload() {
        // Without an activity, an initialized SDK or a slot id, no ad object is created.
        if ((activity == null) || !FiveAd.isInitialized() || slotId.isNullOrBlank()) {
            return
        }

        if (isInterstitial) {
            interstitial?.let {
                // A ready or in-progress ad is kept, so repeated preload calls do not start a
                // second load.
                if ((it.state == FiveAdState.LOADED) || loading) {
                    return
                }
            }

            interstitial = FiveAdInterstitial(activity, slotId)
            interstitial?.let {
                it.setListener(getOrCreateListener())
                it.loadAdAsync()
            }
        } else {
            rewardVideo?.let {
                if ((it.state == FiveAdState.LOADED) || loading) {
                    return
                }
            }
            rewardVideo = FiveAdVideoReward(activity, slotId)
            rewardVideo?.let {
                it.setListener(getOrCreateListener())
                it.loadAdAsync()
            }
        }

        return
    }

    fun setMuteStatus(item: FiveAdInterface) {
        // Only ENABLE and DISABLE change the ad's sound; any other status leaves the SDK's own
        // setting unchanged.
        when (AdfurikunMovieOptions.getSoundStatus()) {
            AdfurikunSdk.Sound.ENABLE -> item.enableSound(true)
            AdfurikunSdk.Sound.DISABLE -> item.enableSound(false)
            else -> {}
        }
        return
    }

    companion object
}
