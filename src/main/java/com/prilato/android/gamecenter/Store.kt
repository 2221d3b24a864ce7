/*
 * Persists Gson-serialized objects in one SQLite table, keyed by a type id and an object id.
 * writeRaw stamps each row with a version and the write time, and replaces any row with the same
 * key pair. Reads query by those keys and decode the data column with the shared gson. The helper
 * is built lazily from App.instance on first database access.
 */
package com.prilato.android.gamecenter

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.prilato.android.gamecenter.utility.DateTime
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Local persisted key-value store with strong type serialization
 */
object Store {
    /**
     * Registers the DateTime adapter once, so reads and writes handle DateTime the same way.
     */
    val gson: Gson = GsonBuilder().registerTypeAdapter(DateTime::class.java, DateTime.GsonAdapter()).create()

    /**
     * Returns the count of removed rows; a null objId removes every object of that type.
     */
    fun delete(typeId: Long, objId: Long? = null): Int {
        return helper.writableDatabase.delete(TABLE_OBJECTS,
            if (objId == null) "$COL_TYPE_ID=$typeId" else "$COL_TYPE_ID=$typeId AND $COL_OBJECT_ID=$objId",
            null
        )
    }

    fun <T> read(typeId: Long, objId: Long, klass: Class<T>): T? {
        helper.readableDatabase.query(TABLE_OBJECTS, arrayOf(COL_DATA), "$COL_TYPE_ID=$typeId AND $COL_OBJECT_ID=$objId",
            null, null, null, null
        )?.use {
            // Takes only the first row, since the unique index allows at most one per key pair.
            return if (it.moveToNext()) gson.fromJson(it.getString(0), klass) else null
        }
        return null
    }

    /**
     * Appends to the caller's list without clearing it, in whatever row order SQLite returns.
     */
    fun <T> readInto(list: MutableList<T>, typeId: Long, klass: Class<T>) {
        helper.readableDatabase.query(TABLE_OBJECTS, arrayOf(COL_DATA), "$COL_TYPE_ID=$typeId", null, null, null, null)?.use {
            while (it.moveToNext()) list.add(gson.fromJson(it.getString(0), klass))
        }
    }

    fun <T> write(typeId: Long, objId: Long, obj: T?, version: Int = 0) {
        writeRaw(typeId, objId, obj?.let { gson.toJson(it) }, version)
    }

    fun writeRaw(typeId: Long, objId: Long, objJson: String?, version: Int = 0) {
        val db = helper.writableDatabase
        val values = ContentValues().apply {
            put(COL_TYPE_ID, typeId)
            put(COL_OBJECT_ID, objId)
            put(COL_DATA, objJson)
            put(COL_VERSION, version)
            put(COL_WRITTEN_MS, System.currentTimeMillis())
        }
        // CONFLICT_REPLACE deletes the row that clashes on uxTypeIdObjectId and inserts a new one,
        // so that row gets a new _id and writtenMs.
        db.insertWithOnConflict(TABLE_OBJECTS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Each element becomes its own insert; elements mapping to the same id overwrite each other,
     * and the last one wins.
     */
    fun <T> write(
        typeId: Long,
        objIdSelector: (T) -> Long,
        objs: Collection<T>,
        version: Int = 0
    ) {
        objs.forEach {
            write(typeId, objIdSelector(it), it, version)
        }
    }

    private val helper by lazy { Helper(App.instance) }

    private class Helper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("""
                CREATE TABLE $TABLE_OBJECTS (
                    $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    $COL_TYPE_ID INTEGER NOT NULL,
                    $COL_OBJECT_ID INTEGER NOT NULL,
                    $COL_DATA TEXT NOT NULL,
                    $COL_VERSION INTEGER NOT NULL,
                    $COL_WRITTEN_MS INTEGER NOT NULL)
            """)
            // Uniqueness of (type, objectId) is what makes writeRaw overwrite instead of
            // duplicating.
            db.execSQL("""
                CREATE UNIQUE INDEX uxTypeIdObjectId
                    ON $TABLE_OBJECTS ($COL_TYPE_ID,$COL_OBJECT_ID)
            """)
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

        }

    }

    private const val DATABASE_NAME = "storev2.sqlite"
    private const val DATABASE_VERSION = 1
    private const val TABLE_OBJECTS = "objects"
    private const val COL_ID = "_id"
    private const val COL_TYPE_ID = "type"
    private const val COL_OBJECT_ID = "objectId"
    private const val COL_DATA = "data"
    private const val COL_VERSION = "version"
    private const val COL_WRITTEN_MS = "writtenMs"
}
