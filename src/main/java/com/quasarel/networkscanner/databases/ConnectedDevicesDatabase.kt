/*
 * Stores seen devices in a SQLite table with an indexed MAC column and an insertion time that the
 * database fills in itself. The helper creates the schema on first open, findByMac reads one
 * matching row back into a HostProperty, and the companion exposes the table and column names to
 * other code.
 */
package com.quasarel.networkscanner.databases

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.quasarel.networkscanner.hosts.HostProperty

class ConnectedDevicesDatabase(context: Context) :
        SQLiteOpenHelper(context, databaseName, null, version) {

    override fun onCreate(db: SQLiteDatabase) {
        // Columns are created in the order _id, timestamp, mac, and findByMac reads timestamp and
        // mac by position 1 and 2, so this order must stay as it is.
        db.execSQL(createTableSql)
        // The index on mac serves the WHERE clause in findByMac.
        db.execSQL(createIndexSql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    /**
     * Returns an empty HostProperty when no row matches, and returns null only if opening or
     * querying the database throws.
     */
    @Suppress("RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    fun findByMac(mac: String): HostProperty? {
        var cursor : Cursor? = null
        var host: HostProperty? = null

        val MY_QUERY = "SELECT  * FROM " + tableName + String.format(" WHERE %s = ?", macColumn)
        try {
            cursor = readableDatabase.rawQuery(MY_QUERY, arrayOf(mac))
            host = HostProperty()
            // If several rows share a MAC, only the first row the cursor returns is read.
            if (cursor!!.moveToFirst()) {
                host.firstSeenTimeStamp = cursor.getString(1)
                host.mac = cursor.getString(2)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The cursor is closed outside the try, so it is also released when the query or the reads
        // fail.
        cursor?.close()
        return host
    }

    companion object {
        private const val version = 1
        private const val databaseName = "CONNECTED_DEVICES_DATABASE"
        private const val tableName = "devices"
        private const val idColumn = "_id"
        private const val timestampColumn = "timestamp"
        private const val macColumn = "mac"
        private const val createTableSql = "CREATE TABLE $tableName(" +
                "$idColumn INTEGER PRIMARY KEY," +
                "$timestampColumn timestamp not null default current_timestamp," +
                "$macColumn TEXT)"
        private const val createIndexSql = "CREATE INDEX key_mac_index ON $tableName($macColumn);"

        val IdColumn get() = idColumn
        val MacColumn get() = macColumn
        val TimestampColumn get() = timestampColumn
        val TableName get() = tableName

    }
}
