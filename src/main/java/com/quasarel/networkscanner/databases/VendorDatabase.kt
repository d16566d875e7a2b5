package com.quasarel.networkscanner.databases

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.math.min

class VendorDatabase(private val context: Context) :
        SQLiteOpenHelper(context, databaseName, null, version) {
    /**
     * Ends with "/" so the database file name can be appended directly.
     */
    private val databasePath = context.filesDir.path + "/"

    override fun onCreate(db: SQLiteDatabase) {}

    /**
     * The helper calls this when the file's stored version is below version; the asset copy then
     * overwrites the whole file.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Database is updated by copying over the asset file
        // This method just triggers it
        try {
            copyDatabaseFromAssets()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Copies the database from the assets folder to the app's files folder.
     *
     * @throws IOException if the database file cannot be read or written.
     */
    @Throws(IOException::class)
    private fun copyDatabaseFromAssets() {
        val assetsDatabaseInputStream = context.assets.open(databaseName)
        val newDatabaseOutputStream = FileOutputStream(databasePathWithFileName)

        val buffer = ByteArray(4096)
        var bytesRead = assetsDatabaseInputStream.read(buffer)
        // The loop ends when read returns -1 at end of stream, and also on a read of 0 bytes.
        while (bytesRead > 0) {
            newDatabaseOutputStream.write(buffer, 0, bytesRead)
            bytesRead = assetsDatabaseInputStream.read(buffer)
        }
        newDatabaseOutputStream.flush()
        newDatabaseOutputStream.close()
        assetsDatabaseInputStream.close()
    }

    private val databasePathWithFileName: String
        get() = databasePath + databaseName

    /**
     * Opens the database in read-only mode.
     *
     * @return the opened database.
     */
    private fun openReadOnlyDatabase(): SQLiteDatabase {
        return SQLiteDatabase.openDatabase(
                databasePathWithFileName, null, SQLiteDatabase.OPEN_READONLY)
    }

    /**
     * Checks if the database is the same version as the one in the assets folder.
     *
     * @return true if the database is the same version, false otherwise.
     */
    private fun isDatabaseCurrent(): Boolean {
        var db: SQLiteDatabase? = null

        try {
            db = SQLiteDatabase.openDatabase(
                    databasePathWithFileName, null, SQLiteDatabase.OPEN_READONLY
                            or SQLiteDatabase.NO_LOCALIZED_COLLATORS)

            // needUpgrade is true while the file's stored version is below version. A missing or
            // unopenable file falls through to false, which triggers a fresh copy.
            if (!db!!.needUpgrade(version)) {
                return true
            }
        } catch (e: IOException) {
        } catch (e: SQLException) {
            e.printStackTrace()
        } finally {
            db?.close()
        }
        return false
    }

    /**
     * Prepares the database by copying it from the assets folder if it is not
     * the same or not found.
     *
     * @return Null if successful. Error string in case of error.
     */
    fun prepareDatabase(): String? {
        if (!isDatabaseCurrent()) {
            try {
                // Opening through the helper may run onUpgrade, which copies the asset itself. The
                // database is closed before the copy below overwrites the file.
                val db = readableDatabase
                // Close the readable database if it was opened so the new one can
                // be used.
                if (db.isOpen) {
                    db.close()
                }
                copyDatabaseFromAssets()
                // Must follow the copy, since the copy replaces the file together with its stored
                // version. Stamping lets the next isDatabaseCurrent return true, so the asset is
                // not copied again.
                stampVersion()
            } catch (e: IOException) {
                // Failures come back as message text instead of being thrown; null means the
                // database is ready.
                return e.message
            } catch (e: SQLiteException) {
                return e.message
            }
        }
        return null
    }

    fun formatBssidPrefix(bssid: String): String {
        // Keeps the first 8 characters, uppercased with colons turned into dashes, e.g.
        // "aa:bb:cc:dd:ee:ff" becomes "AA-BB-CC". Strings shorter than 8 are kept whole.
        val cutLength = 8
        val cleanBssid = bssid.substring(0, min(bssid.length, cutLength)).uppercase(Locale.getDefault())
        return cleanBssid.replace(":", "-")
    }

    /**
     * Searches for the vendor in the vendor database. Returns "Unknown" if
     * the database can't be opened or if the vendor is not found.
     *
     * @param id the id to search for.
     * @return the vendor if found, "Unknown" otherwise.
     */
    fun lookupVendor(id: String): String {

        // Open a connection to the database
        try {
            val db = openReadOnlyDatabase()
            val MY_QUERY = "SELECT  * FROM " + tableName + String.format(" WHERE %s = ?", idColumn)
            val cursor = db.rawQuery(MY_QUERY, arrayOf(id))
            // Column 1 holds the vendor text; an id with no matching row yields "Unknown".
            val vendor = if (cursor.moveToFirst()) cursor.getString(1) else "Unknown"

            cursor.close()
            db.close()
            return vendor
        } catch (e: SQLException) {
            // A failure to open or query is reported the same way as an id that is not found.
            return "Unknown"
        }
    }

    /**
     * Stamps the database with the current version to avoid copying database
     * when unnecessary.
     */
    fun stampVersion() {
        val db = SQLiteDatabase.openDatabase(
                databasePathWithFileName, null, SQLiteDatabase.OPEN_READWRITE)
        // Writes SQLite's user_version, the value that needUpgrade compares against.
        db.version = version
        db.close()
    }

    companion object {
        private const val version = 3
        private const val databaseName = "vendor_database.sqlite"
        private const val tableName = "vendors"
        private const val idColumn = "_id"
    }
}
