// Stand-in for the Adfurikun SDK's base of its native ad-network workers: the members the workers
// call. The SDK's native and rectangle entry classes, which would own a worker and pass its notices
// on, are not rebuilt (the project uses none), so here the notices are only logged.
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.View

abstract class NativeAdWorker {
    abstract val adNetworkKey: String
    abstract val adNetworkName: String

    private var activity: Activity? = null
    private var options: Bundle? = null
    private var adType: Int = 0
    private var nativeAdInfo: AdfurikunMovieNativeAdInfo? = null
    private var movieFinished: Boolean = false

    /** What the owner gives: its activity, the network's settings and its ad type (17: rectangle). */
    fun init(activity: Activity, options: Bundle?, adType: Int) {
        this.activity = activity
        this.options = options
        this.adType = adType
        initWorker()
    }

    fun getActivity(): Activity? = activity
    fun getOptions(): Bundle? = options
    fun getAdType(): Int = adType
    fun logPrefix(): String = "$adNetworkName($adNetworkKey)"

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

    protected abstract fun initWorker()
    abstract fun isPrepared(): Boolean
    abstract fun isProvideTestMode(): Boolean
    abstract fun preload()
    open fun setup(width: Int, height: Int) {}
    open fun changeAdSize(width: Int, height: Int) {}
    open fun getNativeAdView(): View? = null

    open fun destroy() {
        nativeAdInfo = null
    }

    fun isMovieFinished(): Boolean = movieFinished

    fun setMovieFinished(finished: Boolean) {
        movieFinished = finished
    }

    fun setNativeAdInfo(info: AdfurikunMovieNativeAdInfo) {
        nativeAdInfo = info
        LogUtil.debug("adfurikun", "${logPrefix()}: setNativeAdInfo ${info.javaClass.simpleName}")
    }

    private fun notice(name: String) {
        LogUtil.debug("adfurikun", "${logPrefix()}: $name")
    }

    fun sendLoadFail(adNetworkKey: String, errorCode: Int = 0, errorMessage: String? = null) =
        notice("sendLoadFail $adNetworkKey $errorCode $errorMessage")

    fun notifyLoadError(error: AdfurikunMovieError, adNetworkKey: String) =
        notice("notifyLoadError ${error.errorType} $adNetworkKey")

    fun notifyClick() = notice("notifyClick")
    fun notifyMovieStart() = notice("notifyMovieStart")
    fun notifyMovieFinish(isRewarded: Boolean) = notice("notifyMovieFinish $isRewarded")
}
