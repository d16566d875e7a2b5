/*
 * Creates the SQLite schema for the scan history the first time version 1 of "SCAN_DATABASE" is
 * opened.
 */
package com.quasarel.networkscanner.databases

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The scan history: one row per host found, in the "devices" table that
 * ScanDatabaseContentProvider serves.
 */
class ScanDatabaseHelper(context: Context, factory: SQLiteDatabase.CursorFactory?) :
        SQLiteOpenHelper(context, "SCAN_DATABASE", factory, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Every column except the id and the new-host flag is TEXT. MainActivity's history reads
        // KEY_TIMESTAMP as epoch milliseconds through formatTimestamp.
        db.execSQL("CREATE TABLE devices(_id INTEGER PRIMARY KEY, KEY_TIMESTAMP TEXT, " +
                "KEY_FIRST_SEEN_TIMESTAMP TEXT, KEY_MAC_ADDRESS TEXT, KEY_IP_ADDRESS TEXT, " +
                "KEY_DNS_HOSTNAME TEXT, KEY_MANUFACTURER TEXT, KEY_NAME TEXT, KEY_DEVICE_TYPE TEXT, " +
                "KEY_PING_TIME TEXT, KEY_IS_HOST_NEW INTEGER, KEY_NETWORK_BSSID TEXT, " +
                "KEY_NETWORK_SSID TEXT, KEY_CUSTOM_DEVICE_TYPE TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
