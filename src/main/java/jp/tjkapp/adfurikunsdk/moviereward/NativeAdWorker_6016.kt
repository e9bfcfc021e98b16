/*
 * Adapts the native-ad worker base class to the com.facebook.ads SDK for network key 6016.
 * initWorker reads the placement options and creates at most one of three ad wrappers, chosen by
 * banner_type and Util.isFanLowerVersion(), and attaches cached listeners to it. preload, setup
 * and changeAdSize call all three wrappers through null-safe calls on the activity's UI thread, so
 * only the wrapper that was created does anything. The listeners report SDK events back to the
 * base class: a loaded ad becomes native ad info, errors become load failures, impressions start
 * the movie, clicks are forwarded, and media completion finishes the movie once. initWorker must
 * run before preload, and destroy releases the wrapper and drops all cached listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.MediaView

class NativeAdWorker_6016 : NativeAdWorker() {
    /**
     * Read from the "placement_id" option. A null or blank value stops initWorker before any
     * wrapper is created, and a null value also makes preload do nothing.
     */
    private var placementId: String? = null
    /**
     * Parsed with String.toBoolean, so only "true" in any letter case gives true; "1" or "yes"
     * give false.
     */
    private var fromRoot: Boolean = false
    /**
     * Set from Util.isFanLowerVersion() in initWorker. Chooses between the lower and high wrappers
     * in initWorker, isPrepared, getNativeAdView and getMediaView.
     */
    private var useLowerAd: Boolean = false
    /**
     * Of the three wrapper fields below, at most one is non-null after initWorker. The other
     * methods use safe calls on all three and rely on this.
     */
    private var mFBLowerNativeAd: FBLowerNativeAd? = null
    /**
     * The listener fields are filled lazily by their getters and reused, so each wrapper gets the
     * same listener instance until destroy clears it.
     */
    private var lowerNativeAdListener: FBLowerNativeAdListener? = null
    private var lowerMediaViewListener: FBLowerMediaViewListener? = null
    private var mFBHighNativeAd: FBHighNativeAd? = null
    private var highNativeAdListener: FBHighNativeAdListener? = null
    private var highMediaViewListener: FBHighMediaViewListener? = null
    /**
     * Created only when bannerType is 2 and the high version is in use.
     */
    private var mFBHighNativeBannerAd: FBHighNativeBannerAd? = null
    /**
     * A separate instance from highNativeAdListener. Both use the same interface, but this one
     * reads its ad from the banner wrapper.
     */
    private var highNativeBannerAdListener: FBHighNativeAdListener? = null
    // 1: native ad, 2: native banner ad
    private var bannerType: Int = 1

    companion object {
        /**
         * Also returned by adNetworkKey and passed into every ad info object built in onAdLoaded.
         */
        const val ADNETWORK_KEY: String = "6016"
    }

    override val adNetworkKey: String
        get() {
            return ADNETWORK_KEY
        }

    override val adNetworkName: String
        get() {
            return "Facebook Audience Networks"
        }

    override fun isEnable(): Boolean {
        // Passes the network key and an SDK class name to the base class isEnable check.
        return isEnable(ADNETWORK_KEY, "com.facebook.ads.AdSettings")
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", logPrefix() + ": init")
        // If getOptions() returns null, placementId stays null and the blank check below ends
        // initialisation.
        getOptions()?.let {
            placementId = it.getString("placement_id")
            it.getString("from_root")?.let {
                fromRoot = it.toBoolean()
            }
            it.getString("banner_type")?.let {
                // toInt throws NumberFormatException for non-numeric text. A number other than 1
                // or 2 is accepted, but it matches neither branch below, so no wrapper is created.
                bannerType = it.toInt()
            }
        }
        // isNullOrBlank rejects null, "" and whitespace-only values such as "  ".
        if (placementId.isNullOrBlank()) {
            LogUtil.debug_e("adfurikun", logPrefix() + ": init is failed. placement_id is empty")
            return
        }

        useLowerAd = Util.isFanLowerVersion()
        // Example: bannerType 1 with the lower version creates FBLowerNativeAd, and bannerType 1
        // with the high version creates FBHighNativeAd.
        if (1 == bannerType) {
            if (useLowerAd) {
                mFBLowerNativeAd = FBLowerNativeAd().apply {
                    setNativeAdListener(getLowerNativeAdListener())
                    setMediaViewListener(getLowerMediaViewListener())
                }
            } else {
                mFBHighNativeAd = FBHighNativeAd().apply {
                    setNativeAdListener(getHighNativeAdListener())
                    setMediaViewListener(getHighMediaViewListener())
                }
            }
        } else if (2 == bannerType) {
            // With the lower version, banner type 2 creates no wrapper. In that case isPrepared
            // returns false and getNativeAdView returns null.
            if (!useLowerAd) {
                mFBHighNativeBannerAd = FBHighNativeBannerAd().apply {
                    setNativeAdListener(getHighNativeBannerAdListener())
                }
            }
        }
    }

    override fun isPrepared(): Boolean {
        // Reads the loaded flag of the wrapper that initWorker chose. A missing wrapper counts as
        // not loaded.
        var ret = false
        if (1 == bannerType) {
            if (useLowerAd) {
                ret = mFBLowerNativeAd?.isLoaded ?: false
            } else {
                ret = mFBHighNativeAd?.isLoaded ?: false
            }
        } else {
            ret = mFBHighNativeBannerAd?.isLoaded ?: false
        }
        LogUtil.debug("adfurikun", logPrefix() + ": try isPrepared: " + ret)
        return ret
    }

    override fun preload() {
        // Does nothing when placementId or the activity is null. Otherwise the load is posted to
        // the activity's UI thread.
        placementId?.let { placementId ->
            getActivity()?.let { activity ->
                activity.runOnUiThread {
                    // All three safe calls run, but only the single wrapper created in initWorker
                    // actually loads.
                    mFBLowerNativeAd?.load(activity, placementId)
                    mFBHighNativeAd?.load(activity, placementId)
                    mFBHighNativeBannerAd?.load(activity, placementId)
                }
            }
        }
    }

    /**
     * Posted to the UI thread. Does nothing if there is no activity.
     */
    override fun setup(width: Int, height: Int) {
        getActivity()?.let { activity ->
            activity.runOnUiThread {
                mFBLowerNativeAd?.setup(activity, width, height)
                mFBHighNativeAd?.setup(activity, width, height)
                // The banner wrapper's setup takes only the activity, so width and height do not
                // reach it.
                mFBHighNativeBannerAd?.setup(activity)
            }
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        getActivity()?.let { activity ->
            activity.runOnUiThread {
                mFBLowerNativeAd?.changeNativeAdViewSize(width, height)
                mFBHighNativeAd?.changeNativeAdViewSize(width, height)
                // Unlike the other two wrappers, the banner wrapper also needs the activity to
                // resize.
                mFBHighNativeBannerAd?.changeNativeAdViewSize(activity, width, height)
            }
        }
    }

    override fun destroy() {
        // The base class cleans up first. Then each wrapper is released and set to null, so
        // isPrepared returns false and getNativeAdView returns null afterwards.
        super.destroy()
        mFBLowerNativeAd?.release()
        mFBLowerNativeAd = null
        // Clearing the cached listeners makes the getters build new instances if they are called
        // again.
        lowerNativeAdListener = null
        lowerMediaViewListener = null
        mFBHighNativeAd?.release()
        mFBHighNativeAd = null
        highNativeAdListener = null
        highMediaViewListener = null
        mFBHighNativeBannerAd?.release()
        mFBHighNativeBannerAd = null
        highNativeBannerAdListener = null
    }

    override fun getNativeAdView(): View? {
        // Uses the same wrapper choice as isPrepared: bannerType 1 picks by useLowerAd, and any
        // other value picks the banner wrapper.
        var ret: View? = null
        if (1 == bannerType) {
            if (useLowerAd) {
                ret = mFBLowerNativeAd?.nativeAdView
            } else {
                ret = mFBHighNativeAd?.nativeAdView
            }
        } else {
            ret = mFBHighNativeBannerAd?.nativeBannerAdView
        }
        return ret
    }

    fun getMediaView(): MediaView? {
        // Chooses only by useLowerAd. For banner type 2 the high native wrapper is null, so the
        // result is null.
        var ret: MediaView? = null
        if (useLowerAd) {
            ret = mFBLowerNativeAd?.mediaView
        } else {
            ret = mFBHighNativeAd?.mediaView
        }
        return ret
    }

    fun changeMediaViewSize(width: Int, height: Int) {
        // Runs on the caller's thread, not through runOnUiThread as changeAdSize does. The banner
        // wrapper is not resized here.
        mFBLowerNativeAd?.changeMediaViewSize(width, height)
        mFBHighNativeAd?.changeMediaViewSize(width, height)
    }

    override fun isProvideTestMode(): Boolean {
        // Always reports that this network offers a test mode.
        return true
    }

    private fun getHighNativeAdListener(): FBHighNativeAdListener {
        // Builds the listener on first use and caches it in highNativeAdListener. The cast at the
        // end cannot fail because the field was just filled.
        if (highNativeAdListener == null) {
            highNativeAdListener = object : FBHighNativeAdListener {
                override fun onAdClicked(ad: Ad) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onAdClicked")
                    notifyClick()
                }

                override fun onAdLoaded(ad: Ad) {
                    // Reads the ad from the wrapper rather than from the callback's Ad parameter.
                    // If the wrapper gives null, the callback only logs an error and no load error
                    // is sent.
                    val nativeAd = mFBHighNativeAd?.nativeAd
                    if (nativeAd != null) {
                        nativeAd.let {
                            // When getAdType() returns 17, the ad is wrapped as
                            // AdfurikunRectangleAdInfo. Every other type gets
                            // AdfurikunMovieNativeAdInfo. Both carry this worker, the network key,
                            // the ad's placementId and a FanParts built from the ad.
                            if (getAdType() == 17) {
                                setNativeAdInfo(
                                    AdfurikunRectangleAdInfo(
                                        this@NativeAdWorker_6016,
                                        ADNETWORK_KEY,
                                        it.placementId,
                                        FanParts(this@NativeAdWorker_6016, it)
                                    )
                                )
                            } else {
                                setNativeAdInfo(
                                    AdfurikunMovieNativeAdInfo(
                                        this@NativeAdWorker_6016,
                                        ADNETWORK_KEY,
                                        it.placementId,
                                        FanParts(this@NativeAdWorker_6016, it)
                                    )
                                )
                            }
                            LogUtil.debug(
                                "adfurikun",
                                "${logPrefix()}: NativeAdListener.onAdLoaded　placementId=${it.placementId}"
                            )
                        }
                    } else {
                        LogUtil.debug_e(
                            "adfurikun",
                            "${logPrefix()}: NativeAdListener.onAdLoaded received empty ad (null)"
                        )
                    }
                }

                // A null error gives a null errorMessage to both the log and sendLoadFail.
                override fun onError(ad: Ad, error: AdError?) {
                    LogUtil.debug(
                        "adfurikun",
                        "${logPrefix()}: NativeAdListener.onError:${error?.errorMessage}"
                    )
                    // Reports the failure through sendLoadFail and then through notifyLoadError.
                    // The notified error type is always PLAYER_ITEM_PLAY_FAILURE, whatever the SDK
                    // error was.
                    sendLoadFail(adNetworkKey, errorMessage = error?.errorMessage)
                    notifyLoadError(
                        AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE),
                        adNetworkKey
                    )
                }

                override fun onLoggingImpression(ad: Ad) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onLoggingImpression")
                    // The SDK's impression event is what marks the movie as started for the base
                    // class.
                    notifyMovieStart()
                }

                override fun onMediaDownloaded(ad: Ad) {
                    // Only logs; downloading media changes no state.
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onMediaDownloaded")
                }
            }
        }
        return highNativeAdListener as FBHighNativeAdListener
    }

    private fun getLowerNativeAdListener(): FBLowerNativeAdListener {
        // Same lazy caching and the same callbacks as the high listener, except this interface has
        // no onMediaDownloaded.
        if (lowerNativeAdListener == null) {
            lowerNativeAdListener = object : FBLowerNativeAdListener {
                override fun onAdClicked(ad: Ad) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onAdClicked")
                    notifyClick()
                }

                override fun onAdLoaded(ad: Ad) {
                    // Reads the ad from the lower wrapper. A null result only logs and sends no
                    // load error.
                    val nativeAd = mFBLowerNativeAd?.nativeAd
                    if (nativeAd != null) {
                        nativeAd.let {
                            // Same type split as the high listener: 17 gives rectangle info, and
                            // any other type gives movie native info.
                            if (getAdType() == 17) {
                                setNativeAdInfo(
                                    AdfurikunRectangleAdInfo(
                                        this@NativeAdWorker_6016,
                                        ADNETWORK_KEY, it.placementId,
                                        FanParts(this@NativeAdWorker_6016, it)
                                    )
                                )
                            } else {
                                setNativeAdInfo(
                                    AdfurikunMovieNativeAdInfo(
                                        this@NativeAdWorker_6016,
                                        ADNETWORK_KEY, it.placementId,
                                        FanParts(this@NativeAdWorker_6016, it)
                                    )
                                )
                            }
                            LogUtil.debug(
                                "adfurikun",
                                "${logPrefix()}: NativeAdListener.onAdLoaded　placementId=${it.placementId}"
                            )
                        }
                    } else {
                        LogUtil.debug_e(
                            "adfurikun",
                            "${logPrefix()}: NativeAdListener.onAdLoaded received empty ad (null)"
                        )
                    }
                }

                override fun onError(ad: Ad, error: AdError?) {
                    LogUtil.debug(
                        "adfurikun",
                        "${logPrefix()}: NativeAdListener.onError:${error?.errorMessage}"
                    )
                    // Reports the load failure through sendLoadFail and then notifyLoadError, with
                    // the same fixed error type as the high listener.
                    sendLoadFail(adNetworkKey, errorMessage = error?.errorMessage)
                    notifyLoadError(
                        AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE),
                        adNetworkKey
                    )
                }

                override fun onLoggingImpression(ad: Ad) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onLoggingImpression")
                    // Starts the movie on the impression event, as the high listener does.
                    notifyMovieStart()
                }
            }
        }
        return lowerNativeAdListener as FBLowerNativeAdListener
    }

    private fun getHighMediaViewListener(): FBHighMediaViewListener {
        // Built once and cached. It is attached only to FBHighNativeAd in initWorker.
        if (highMediaViewListener == null) {
            highMediaViewListener = object : FBHighMediaViewListener {
                override fun onComplete(mediaView: MediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onComplete")
                    // The isMovieFinished guard means notifyMovieFinish(false) fires only once,
                    // even if onComplete repeats. setMovieFinished(true) runs after the
                    // notification.
                    if (!isMovieFinished()) {
                        notifyMovieFinish(false)
                        setMovieFinished(true)
                    }
                }

                // This callback and the ones below it only log and change no state.
                override fun onEnterFullscreen(mediaView: MediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onEnterFullscreen")
                }

                override fun onExitFullscreen(mediaView: MediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onExitFullscreen")
                }

                override fun onFullscreenBackground(mediaView: MediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onFullscreenBackground")
                }

                override fun onFullscreenForeground(mediaView: MediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onFullscreenForeground")
                }

                override fun onPause(mediaView: MediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onPause")
                }

                override fun onPlay(mediaView: MediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onPlay")
                }

                override fun onVolumeChange(mediaView: MediaView, volume: Float) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onVolumeChange")
                }
            }
        }
        return highMediaViewListener as FBHighMediaViewListener
    }

    private fun getLowerMediaViewListener(): FBLowerMediaViewListener {
        // Built once and cached. It is attached only to FBLowerNativeAd and behaves the same as
        // the high media listener.
        if (lowerMediaViewListener == null) {
            lowerMediaViewListener = object : FBLowerMediaViewListener {
                override fun onComplete(mediaView: MediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onComplete")
                    // Guarded by isMovieFinished, so repeated onComplete calls send only one
                    // finish notification.
                    if (!isMovieFinished()) {
                        notifyMovieFinish(false)
                        setMovieFinished(true)
                    }
                }

                // Fullscreen, pause, play and volume events only log.
                override fun onEnterFullscreen(mediaView: MediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onEnterFullscreen")
                }

                override fun onExitFullscreen(mediaView: MediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onExitFullscreen")
                }

                override fun onFullscreenBackground(mediaView: MediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onFullscreenBackground")
                }

                override fun onFullscreenForeground(mediaView: MediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onFullscreenForeground")
                }

                override fun onPause(mediaView: MediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onPause")
                }

                override fun onPlay(mediaView: MediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onPlay")
                }

                override fun onVolumeChange(mediaView: MediaView, volume: Float) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MediaViewListener.onVolumeChange")
                }
            }
        }
        return lowerMediaViewListener as FBLowerMediaViewListener
    }

    private fun getHighNativeBannerAdListener(): FBHighNativeAdListener {
        // Built once and cached, separately from highNativeAdListener, and attached only to
        // FBHighNativeBannerAd.
        if (highNativeBannerAdListener == null) {
            highNativeBannerAdListener = object : FBHighNativeAdListener {
                override fun onAdClicked(ad: Ad) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onAdClicked")
                    notifyClick()
                }

                override fun onAdLoaded(ad: Ad) {
                    // Takes nativeBannerAd from the banner wrapper. A null result only logs and
                    // sends no load error.
                    val nativeBannerAd = mFBHighNativeBannerAd?.nativeBannerAd
                    if (nativeBannerAd != null) {
                        nativeBannerAd.let {
                            // The same check on type 17 decides between rectangle info and movie
                            // native info, here built from the banner ad.
                            if (getAdType() == 17) {
                                setNativeAdInfo(
                                    AdfurikunRectangleAdInfo(
                                        this@NativeAdWorker_6016,
                                        ADNETWORK_KEY,
                                        it.placementId,
                                        FanParts(this@NativeAdWorker_6016, it)
                                    )
                                )
                            } else {
                                setNativeAdInfo(
                                    AdfurikunMovieNativeAdInfo(
                                        this@NativeAdWorker_6016,
                                        ADNETWORK_KEY,
                                        it.placementId,
                                        FanParts(this@NativeAdWorker_6016, it)
                                    )
                                )
                            }
                            LogUtil.debug(
                                "adfurikun",
                                "${logPrefix()}: NativeAdListener.onAdLoaded　placementId=${it.placementId}"
                            )
                        }
                    } else {
                        LogUtil.debug_e(
                            "adfurikun",
                            "${logPrefix()}: NativeAdListener.onAdLoaded received empty ad (null)"
                        )
                    }
                }

                override fun onError(ad: Ad, error: AdError?) {
                    LogUtil.debug(
                        "adfurikun",
                        "${logPrefix()}: NativeAdListener.onError:${error?.errorMessage}"
                    )
                    // Reports the failure the same way as the native listeners: sendLoadFail, then
                    // notifyLoadError with PLAYER_ITEM_PLAY_FAILURE.
                    sendLoadFail(adNetworkKey, errorMessage = error?.errorMessage)
                    notifyLoadError(
                        AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE),
                        adNetworkKey
                    )
                }

                override fun onLoggingImpression(ad: Ad) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onLoggingImpression")
                    // Banner impressions also call notifyMovieStart, even though a banner has no
                    // media view listener to finish the movie.
                    notifyMovieStart()
                }

                override fun onMediaDownloaded(ad: Ad) {
                    // Only logs; nothing else happens for this event.
                    LogUtil.debug("adfurikun", "${logPrefix()}: NativeAdListener.onMediaDownloaded")
                }
            }
        }
        // The cast cannot fail because the field was filled above when it was null.
        return highNativeBannerAdListener as FBHighNativeAdListener
    }
}
