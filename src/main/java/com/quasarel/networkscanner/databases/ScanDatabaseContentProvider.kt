/*
 * Serves the devices table of the database opened by ScanDatabaseHelper as a content provider
 * under its own authority, matching URIs into the collection form or a single row by numeric _id.
 * Every call matches the URI before touching the writable database and throws
 * IllegalArgumentException for an unmatched one. Writes notify the URI they received, and query
 * attaches that URI to its cursor so observers refresh after them. Delete, insert and query log
 * SQLiteException and then return 0, a -1 Uri or null, while update passes it on.
 */
package com.quasarel.networkscanner.databases

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.provider.BaseColumns
import android.text.TextUtils
import java.util.Locale

class ScanDatabaseContentProvider : ContentProvider() {

    /**
     * Built in onCreate from the provider's context with a null second argument; all other methods
     * use it with !!.
     */
    private var dbHelper: ScanDatabaseHelper? = null

    companion object {
        private const val allRowsCode: Int = 10
        private const val singleRowCode: Int = 20
        private const val authority: String = "com.quasarel.networkscanner.databases.scandatabasecontentprovider"
        private const val path: String = "todos"
        val contentUri: Uri = Uri.parse("content://$authority/$path")!!
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            uriMatcher.addURI(authority, path, allRowsCode)
            // Only a numeric last segment matches the single-row code, which keeps the ids
            // concatenated into the _id clauses below to digits.
            uriMatcher.addURI(authority, "$path/#", singleRowCode)
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) : Int {
        var rowUriCode: Int = uriMatcher.match(uri)
        var rowCount = 0
        try {
            val db: SQLiteDatabase = dbHelper!!.writableDatabase
            // The when is an expression here, so each branch yields the deleted row count, and the
            // else branch throws before rowCount changes.
            rowCount = when (rowUriCode) {
                allRowsCode -> db.delete("devices", selection, selectionArgs)
                singleRowCode -> {
                    val rowID = uri.lastPathSegment
                    // An empty selection deletes by id alone, e.g. _id=3; a non-empty one becomes
                    // _id=3 and (selection) with the caller's arguments.
                    if (TextUtils.isEmpty(selection)) {
                        db.delete(
                            "devices",
                            "${BaseColumns._ID}=$rowID",
                            null
                        )
                    } else {
                        db.delete(
                            "devices",
                            "${BaseColumns._ID}=$rowID and ($selection)",
                            selectionArgs
                        )
                    }
                }
                else -> throw IllegalArgumentException("Unknown URI: $uri")
            }
            // Runs only when the delete completed; a thrown SQLiteException skips it and rowCount
            // stays 0.
            context!!.contentResolver.notifyChange(uri, null)
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
        return rowCount
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?) : Uri {
        val rowUriCode: Int = uriMatcher.match(uri)
        var rowID: Long? = null
        // Kept as the fallback return for a caught SQLiteException; db.insert also gives -1 when
        // it fails without throwing.
        val errorUri: Uri = Uri.parse((-1).toString())
        try {
            val db: SQLiteDatabase = dbHelper!!.writableDatabase
            when (rowUriCode) {
                allRowsCode -> rowID = db.insert("devices", null, values)
                else -> throw IllegalArgumentException("Unknown URI: $uri")
            }
            context!!.contentResolver.notifyChange(uri, null)
            return Uri.parse(rowID.toString())
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
        return errorUri
    }

    override fun onCreate(): Boolean {
        dbHelper = ScanDatabaseHelper(context!!, null)
        // Returning true reports the provider as loaded.
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) : Cursor? {
        val sqLiteQueryBuilder = SQLiteQueryBuilder()
        sqLiteQueryBuilder.tables = "devices"
        val rowUriCode: Int = uriMatcher.match(uri)
        when(rowUriCode) {
            allRowsCode -> {
            }
            // The id restriction goes into the builder's where clause and is ANDed with any caller
            // selection.
            singleRowCode -> sqLiteQueryBuilder.appendWhere(BaseColumns._ID + "=" + uri.lastPathSegment)
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
        var cursor: Cursor? = null
        try {
            val db: SQLiteDatabase = dbHelper!!.writableDatabase
            // The caller's sortOrder is not used.
            val sort : String = String.format(Locale.US, "%s DESC", "KEY_TIMESTAMP")
            // The query returns rows with the highest KEY_TIMESTAMP values first.
            cursor = sqLiteQueryBuilder.query(db, projection, selection, selectionArgs, "KEY_TIMESTAMP", null, sort)
            // With the cursor bound to the request URI, the notifyChange calls in the write
            // methods reach its observers.
            cursor!!.setNotificationUri(context!!.contentResolver, uri)
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) : Int {
        val rowUriCode: Int = uriMatcher.match(uri)
        val db: SQLiteDatabase = dbHelper!!.writableDatabase
        // There is no try block here, so an SQLiteException from update reaches the caller and the
        // notification below is skipped.
        val rowCount: Int = when (rowUriCode) {
            allRowsCode -> db.update("devices", values, selection, selectionArgs)
            singleRowCode -> {
                val rowID = uri.lastPathSegment
                if (TextUtils.isEmpty(selection)) {
                    db.update(
                        "devices", values,
                        BaseColumns._ID + "=" + rowID,
                        null
                    )
                } else {
                    db.update(
                        "devices", values,
                        BaseColumns._ID + "=" + rowID
                                + " and (" + selection + ")",
                        selectionArgs
                    )
                }
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
        context!!.contentResolver.notifyChange(uri, null)
        return rowCount

    }
}
