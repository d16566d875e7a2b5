/*
 * Exposes the ConnectedDevicesDatabase table through a content provider whose URIs take two
 * matched forms: the whole collection, or one row by numeric id. Each operation matches the URI
 * first and throws IllegalArgumentException on anything else, then works on the writable database
 * from the helper that onCreate builds. Writes call notifyChange on the URI they were given, and
 * query registers that URI on its cursor, so open cursors hear of changes. Delete, insert and
 * query log SQLiteException and return 0, a -1 Uri or null; update lets it propagate.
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
import android.text.TextUtils
import java.util.Locale

class MyContentProvider : ContentProvider() {

    /**
     * Set only in onCreate, which the system calls first; every method dereferences it with !!.
     */
    private var dbHelper: ConnectedDevicesDatabase? = null

    companion object {
        private var allRowsCode: Int = 10
        private var singleRowCode: Int = 20
        private var authority: String = "com.quasarel.networkscanner.databases.contentprovider"
        private var path: String = "todos"
        val contentUri: Uri = Uri.parse("content://$authority/$path")!!
        /**
         * Starts from NO_MATCH, so a URI not added below matches as -1 and reaches the else
         * branches that throw.
         */
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            uriMatcher.addURI(authority, path, allRowsCode)
            // The # wildcard accepts only a numeric segment, so a single-row URI such as
            // contentUri plus /5 ends in digits, and those digits go straight into the where
            // clauses below.
            uriMatcher.addURI(authority, "$path/#", singleRowCode)
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) : Int {
        var rowUriCode: Int = uriMatcher.match(uri)
        var rowCount = 0
        try {
            val db: SQLiteDatabase = dbHelper!!.writableDatabase
            when (rowUriCode) {
                allRowsCode -> rowCount = db.delete(ConnectedDevicesDatabase.TableName, selection, selectionArgs)
                singleRowCode -> {
                    val rowID = uri.lastPathSegment
                    // With no caller selection the clause is just the id, e.g. IdColumn=5;
                    // otherwise it becomes IdColumn=5 and (selection), and the parentheses keep an
                    // OR inside the selection from widening the match.
                    rowCount = if (TextUtils.isEmpty(selection)) {
                        db.delete(
                            ConnectedDevicesDatabase.TableName,
                            "${ConnectedDevicesDatabase.IdColumn}=$rowID",
                            null
                        )
                    } else {
                        db.delete(
                            ConnectedDevicesDatabase.TableName,
                            "${ConnectedDevicesDatabase.IdColumn}=$rowID and ($selection)",
                            selectionArgs
                        )
                    }
                }
                else -> throw IllegalArgumentException("Unknown URI: $uri")
            }
            // Reached only after the delete returned; an IllegalArgumentException from an unknown
            // URI is not caught here and skips the notification.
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
        var rowUriCode: Int = uriMatcher.match(uri)
        var rowID: Long? = null
        // db.insert returns -1 on failure without throwing, so a failed insert and a caught
        // SQLiteException both yield a Uri reading -1.
        val errorUri: Uri = Uri.parse((-1).toString())
        try {
            val db: SQLiteDatabase = dbHelper!!.writableDatabase
            when (rowUriCode) {
                allRowsCode -> rowID = db.insert(ConnectedDevicesDatabase.TableName, null, values)
                else -> throw IllegalArgumentException("Unknown URI: $uri")
            }
            context!!.contentResolver.notifyChange(uri, null)
            // The result is just the new row id as text, e.g. 7, not a URI built on contentUri.
            return Uri.parse(rowID.toString())
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
        return errorUri
    }

    override fun onCreate(): Boolean {
        dbHelper = ConnectedDevicesDatabase(context!!)
        return false
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) : Cursor? {
        val sqLiteQueryBuilder = SQLiteQueryBuilder()
        sqLiteQueryBuilder.tables = ConnectedDevicesDatabase.TableName
        var rowUriCode: Int = uriMatcher.match(uri)
        when(rowUriCode) {
            allRowsCode -> {
            }
            // SQLiteQueryBuilder ANDs this id clause with the caller's selection when query runs.
            singleRowCode -> sqLiteQueryBuilder.appendWhere(ConnectedDevicesDatabase.IdColumn + "=" + uri.lastPathSegment)
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
        var cursor: Cursor? = null
        try {
            val db: SQLiteDatabase = dbHelper!!.writableDatabase
            // The caller's sortOrder is not used.
            val sort: String = String.format(Locale.US, "%s DESC", ConnectedDevicesDatabase.IdColumn)
            cursor = sqLiteQueryBuilder.query(db, projection, selection, selectionArgs, null, null, sort)
            // Binding the request URI lets the notifyChange calls in insert, update and delete
            // reach observers of this cursor.
            cursor!!.setNotificationUri(context!!.contentResolver, uri)
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) : Int {
        var rowUriCode: Int = uriMatcher.match(uri)
        val db: SQLiteDatabase = dbHelper!!.writableDatabase
        var rowCount = 0
        when (rowUriCode) {
            allRowsCode -> rowCount = db.update(ConnectedDevicesDatabase.TableName, values, selection, selectionArgs)
            singleRowCode -> {
                val rowID = uri.lastPathSegment
                // Builds the same id-only or id and (selection) clause as delete, here applied to
                // the given values.
                rowCount = if (TextUtils.isEmpty(selection)) {
                    db.update(
                        ConnectedDevicesDatabase.TableName, values,
                        ConnectedDevicesDatabase.IdColumn + "=" + rowID,
                        null
                    )
                } else {
                    db.update(
                        ConnectedDevicesDatabase.TableName, values,
                        ConnectedDevicesDatabase.IdColumn + "=" + rowID
                                + " and (" + selection + ")",
                        selectionArgs
                    )
                }
            }
            else -> throw IllegalArgumentException("Unknown URI: " + uri)
        }
        context!!.contentResolver.notifyChange(uri, null)
        return rowCount

    }
}
