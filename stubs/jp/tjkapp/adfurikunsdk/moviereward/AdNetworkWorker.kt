// Stand-in for the Adfurikun SDK's base of its movie (reward and interstitial) ad-network workers:
// the members the workers call. The SDK's mediator, which would fill activity, extra, isInterstitial
// and common and pass the notices on to AdfurikunMovieReward / AdfurikunMovieInter, is not rebuilt,
// so here the notices are only logged.
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle

/** What the mediator shares with its workers; mLoadMode 1 asks for a new load right after a close. */
class AdNetworkWorkerCommon(var mLoadMode: Int = 0)

abstract class AdNetworkWorker {
    abstract val adNetworkKey: String
    abstract val adNetworkName: String
    abstract val isProvideTestMode: Boolean
    abstract val isPrepared: Boolean

    var activity: Activity? = null
    var extra: Bundle? = null
    var isInterstitial: Boolean = false
    var common: AdNetworkWorkerCommon? = null
    var isShowing: Boolean = false
    var rewarded: Boolean = false
    protected var mIsTestMode: Boolean = false
    protected var loading: Boolean = false
    private var packageName: String? = null
    private var playStarted: Boolean = false
    private var isPlaying: Boolean = false

    val logPrefix: String
        get() = "$adNetworkName($adNetworkKey)"
    val playing: Boolean
        get() = isPlaying

    fun setPlaying(playing: Boolean) {
        isPlaying = playing
    }

    fun setPlayStarted(started: Boolean) {
        playStarted = started
    }

    fun setPackageName(name: String?) {
        packageName = name
    }

    abstract fun isEnable(): Boolean

    /** The network can be used when its SDK's class is there. */
    fun isEnable(adNetworkKey: String, className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            LogUtil.debug_e("adfurikun", "$adNetworkKey: $className is missing")
            false
        }
    }

    fun isDisabled(): Boolean = false

    fun init(activity: Activity) {
        this.activity = activity
        initWorker()
    }

    protected abstract fun initWorker()

    open fun isNecessaryReload(activity: Activity?): Boolean = true

    abstract fun preload()

    open fun play() {}

    open fun destroy() {}

    private fun notice(name: String) {
        LogUtil.debug("adfurikun", "$logPrefix: $name")
    }

    fun sendLoadFail(adNetworkKey: String, errorCode: Int = 0, errorMessage: String? = null) =
        notice("sendLoadFail $adNetworkKey $errorCode $errorMessage")

    fun prepareSucceeded() = notice("prepareSucceeded")
    fun prepareFailed() = notice("prepareFailed")
    fun playSucceeded() = notice("playSucceeded")
    fun notifyStartedPlaying() = notice("notifyStartedPlaying")
    fun notifyCompletedPlaying() = notice("notifyCompletedPlaying")
    fun notifyFailedPlaying() = notice("notifyFailedPlaying")
    fun notifyClosedPlaying() = notice("notifyClosedPlaying")
    fun notifyLoadFinish() = notice("notifyLoadFinish")
    fun notifyLoadFail() = notice("notifyLoadFail")
    fun notifyImpression() = notice("notifyImpression")
    fun notifyPlayEnd() = notice("notifyPlayEnd")
    fun notifyClosed() = notice("notifyClosed")
    fun notifyFinish() = notice("notifyFinish")
    fun notifyError(errorCode: Int, errorMessage: String) = notice("notifyError $errorCode $errorMessage")
    fun notifyError(adNetworkKey: String, errorCode: Int, errorMessage: String) =
        notice("notifyError $adNetworkKey $errorCode $errorMessage")
}
