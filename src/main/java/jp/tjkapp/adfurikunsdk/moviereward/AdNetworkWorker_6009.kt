/*
 * Connects nend video ads to the AdNetworkWorker base class. initWorker builds either a
 * NendAdInterstitialVideo or a NendAdRewardedVideo from extra's api_key and adspot_id. It then
 * attaches a NendAdListener and sets the mediation name and the user's age and gender. preload
 * loads the ad if it is not loaded yet, play applies the sound option and shows it, and destroy
 * releases it. The single video field holds either type, and its runtime type decides which
 * format-specific calls take effect.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import net.nend.android.NendAdInterstitialVideo
import net.nend.android.NendAdRewardItem
import net.nend.android.NendAdRewardedListener
import net.nend.android.NendAdRewardedVideo
import net.nend.android.NendAdUserFeature
import net.nend.android.NendAdVideo
import net.nend.android.NendAdVideoListener

open class AdNetworkWorker_6009 : AdNetworkWorker() {
    /**
     * Stays null until initWorker succeeds; preload, play and destroy skip the video calls while
     * it is null.
     */
    private var video: NendAdVideo? = null

    /**
     * An inner class, so its callbacks reach this worker's playing flag and notify methods; each
     * video object gets its own instance.
     */
    private inner class NendAdListener : NendAdRewardedListener, NendAdVideoListener {
        override fun onStarted(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$logPrefix: NendAdVideoListener onStarted")
            // Start is reported and the play-start flag set only while a play is on (playing).
            if (playing) {
                notifyStartedPlaying()
                setPlayStarted(true)
            }
        }

        override fun onStopped(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$logPrefix: NendAdVideoListener onStopped")
        }

        override fun onCompleted(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$logPrefix: NendAdVideoListener onCompleted")
            // Unlike start, completion is reported whether or not playing is set.
            notifyCompletedPlaying()
        }

        override fun onFailedToPlay(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$logPrefix: NendAdVideoListener onFailedToPlay")
            // A failed play is reported as a failure and then as a close.
            notifyFailedPlaying()
            notifyClosedPlaying()
        }

        override fun onAdClicked(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$logPrefix: NendAdVideoListener onAdClicked")
        }

        override fun onInformationClicked(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$logPrefix: NendAdVideoListener InformationClicked")
        }

        override fun onClosed(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$logPrefix: NendAdVideoListener onClosed")
            playSucceeded()
            notifyClosedPlaying()
        }

        override fun onFailedToLoad(nendAdVideo: NendAdVideo, errorCode: Int) {
            LogUtil.detail("adfurikun", "$logPrefix: NendAdVideoListener onFailedToLoad")
            // Passes nend's numeric error code on with the failure before marking the preparation
            // as failed.
            sendLoadFail(adNetworkKey, errorCode)
            prepareFailed()
        }

        override fun onLoaded(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$logPrefix: NendAdVideoListener onLoaded")
            prepareSucceeded()
        }

        override fun onShown(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$logPrefix: NendAdVideoListener onShown")
        }

        /**
         * The reward callback only logs; completion is reported from onCompleted.
         */
        override fun onRewarded(nendAdVideo: NendAdVideo, nendAdRewardItem: NendAdRewardItem) {
            LogUtil.detail("adfurikun", "$logPrefix: NendAdRewardedListener onRewarded")
        }
    }

    override val adNetworkKey: String
        get() = "6009"

    override val adNetworkName: String
        get() = "Nend"

    override val isProvideTestMode: Boolean
        get() = false

    /**
     * The age is added only when it is positive (for example, 0 or -1 is left out). The gender is
     * added only for MALE or FEMALE, and any other value leaves it unset.
     */
    private fun buildUserFeature(): NendAdUserFeature {
        val builder = NendAdUserFeature.Builder()

        AdfurikunMovieOptions.getUserAge().takeIf { age -> 0 < age }?.let { age -> builder.setAge(age) }
        AdfurikunMovieOptions.getUserGender().let { gender ->
            if (AdfurikunSdk.Gender.MALE == gender) {
                builder.setGender(NendAdUserFeature.Gender.MALE)
            } else if (AdfurikunSdk.Gender.FEMALE == gender) {
                builder.setGender(NendAdUserFeature.Gender.FEMALE)
            }
        }

        return builder.build()
    }

    override fun isEnable(): Boolean {
        return isEnable(adNetworkKey, "net.nend.android.NendAdVideo")
    }

    public override fun destroy() {
        // Runs the base cleanup first, then releases the nend ad and clears the field so later
        // calls skip the video.
        super.destroy()
        video?.releaseAd()
        video = null
    }

    public override fun initWorker() {
        LogUtil.debug("adfurikun", "$logPrefix: init")

        activity?.let {
            val apiKey = extra?.getString("api_key")
            val spotId = extra?.getString("adspot_id")

            // Both keys must be present and non-blank, or no video object is created.
            if (apiKey.isNullOrBlank() || spotId.isNullOrBlank()) {
                LogUtil.debug("adfurikun", "$logPrefix: init is failed. api_key or spot_id is empty")
            } else {
                if (isInterstitial) {
                    // adspot_id must be a decimal integer string; toInt throws
                    // NumberFormatException otherwise.
                    video = NendAdInterstitialVideo(it, spotId.toInt(), apiKey)
                    (video as? NendAdInterstitialVideo)?.setAdListener(NendAdListener())
                } else {
                    video = NendAdRewardedVideo(it, spotId.toInt(), apiKey)
                    (video as? NendAdRewardedVideo)?.setAdListener(NendAdListener())
                }

                // Both the mediation name and the user features are applied to whichever video
                // type was built.
                video?.let { video ->
                    video.setMediationName("adfurikun")
                    video.setUserFeature(buildUserFeature())
                }
            }
        }
    }

    override val isPrepared: Boolean
        get() {
            // True only when a video exists, nend reports it as loaded and the loading flag is
            // clear.
            val result = video ?.isLoaded == true && !loading
            LogUtil.debug("adfurikun", "$logPrefix: try isPrepared: $result")
            return result
        }

    override fun play() {
        super.play()
        activity?.let {
            video?.let { video ->
                when (AdfurikunMovieOptions.getSoundStatus()) {
                    AdfurikunSdk.Sound.ENABLE -> {
                        (video as? NendAdInterstitialVideo)?.setMuteStartPlaying(false)
                    }
                    AdfurikunSdk.Sound.DISABLE -> {
                        (video as? NendAdInterstitialVideo)?.setMuteStartPlaying(true)
                    }
                    else -> {}
                }
                video.showAd(it)
            }
            // playing is set whenever an activity exists, even if there is no video to show.
            setPlaying(true)
        }
    }

    override fun preload() {
        // Loads only an existing video that is not already loaded; unlike isPrepared, the loading
        // flag is not checked.
        video?.let {
            if (!it.isLoaded) {
                it.loadAd()
            }
        }
    }

    companion object
}
