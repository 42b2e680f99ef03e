/*
 * Persists event JSON in a one-table SQLite database opened on SDKContextHolder's context, so
 * setContext has to run before any call. Rows come back in insert order as TrackLogEntity, and
 * delete clears the whole table, including rows added after an earlier query. All three public
 * calls lock the object, so they never interleave.
 */
package com.galravex.lib.db.track

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galravex.lib.SDKContextHolder

/**
 * 性能监控事件的本地队列: one row per event, kept until the STS token arrives.
 */
object TrackLogSql {

    private const val DB_NAME = "track_log.db"
    private const val TABLE = "track_log"
    private const val COLUMN_ID = "id"
    private const val COLUMN_PARAM_JSON = "param_json"

    private class DBHelper(val context: Context) : SQLiteOpenHelper(context, DB_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // AUTOINCREMENT ids keep rising and are not reused, so ordering by id gives insert
            // order.
            db.execSQL("CREATE TABLE $TABLE ($COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, $COLUMN_PARAM_JSON TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    private var dbHelper: DBHelper? = null

    /**
     * The database on SDKContextHolder's context, opened once for that context.
     */
    private fun database(): SQLiteDatabase {
        val context = SDKContextHolder.getContext()
        // The helper is reused only while its context is the same object; a different context gets
        // a new helper.
        val helper = dbHelper?.takeIf { it.context === context } ?: DBHelper(context).also { dbHelper = it }
        return helper.writableDatabase
    }

    @Synchronized
    fun insert(json: String) {
        database().insert(TABLE, null, ContentValues().apply { put(COLUMN_PARAM_JSON, json) })
    }

    /**
     * Every queued event, oldest first.
     */
    @Synchronized
    fun query(): List<TrackLogEntity> {
        val result = ArrayList<TrackLogEntity>()
        database().query(TABLE, null, null, null, null, null, "$COLUMN_ID ASC").use {
            while (it.moveToNext()) {
                // Reading by index follows the CREATE TABLE order, id then param_json, because the
                // query asks for all columns.
                result.add(TrackLogEntity(it.getLong(0), it.getString(1)))
            }
        }
        return result
    }

    @Synchronized
    fun delete() {
        database().delete(TABLE, null, null)
    }
}
