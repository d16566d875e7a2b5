/*
 * Exercises the two content providers through the application's ContentResolver. insert returns
 * the string of the URI given back for a new row, which here is just its id. column reads one
 * column from every row in cursor order. Both providers list the newest row first. A trailing
 * number selects a single row and combines with any selection given. Unknown paths, and inserts
 * into single-row URIs, throw IllegalArgumentException.
 */
package com.quasarel.networkscanner.databases

import android.content.ContentValues
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    private fun insert(uri: Uri, vararg values: Pair<String, String>): String =
        resolver.insert(uri, ContentValues().apply { values.forEach { put(it.first, it.second) } }).toString()

    private fun column(uri: Uri, column: String): List<String> =
        resolver.query(uri, arrayOf(column), null, null, null)!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    private fun assertUnknownUriThrows(uri: Uri) {
        val unknown = uri.buildUpon().appendPath("x").build()
        // Inserts are taken only by the table URI; a single-row URI is rejected like an unknown
        // path.
        assertThrows(IllegalArgumentException::class.java) { insert(uri.buildUpon().appendPath("1").build(), "a" to "b") }
        assertThrows(IllegalArgumentException::class.java) { resolver.query(unknown, null, null, null, null) }
        assertThrows(IllegalArgumentException::class.java) { resolver.update(unknown, ContentValues(), null, null) }
        assertThrows(IllegalArgumentException::class.java) { resolver.delete(unknown, null, null) }
    }

    @Test
    fun connectedDevicesProviderHandlesWholeTableAndSingleRows() {
        val uri = MyContentProvider.contentUri
        val mac = ConnectedDevicesDatabase.MacColumn
        assertEquals("1", insert(uri, mac to "aa", ConnectedDevicesDatabase.TimestampColumn to "100"))
        assertEquals("2", insert(uri, mac to "bb", ConnectedDevicesDatabase.TimestampColumn to "200"))
        // Newest id first; an id URI selects its row.
        assertEquals(listOf("bb", "aa"), column(uri, mac))
        assertEquals(listOf("aa"), column(Uri.withAppendedPath(uri, "1"), mac))
        assertEquals(1, resolver.update(Uri.withAppendedPath(uri, "1"), ContentValues().apply { put(mac, "cc") }, null, null))
        // Row 1 now holds cc, so the selection for aa matches nothing, and the id and the
        // selection must both hold.
        assertEquals(0, resolver.update(Uri.withAppendedPath(uri, "1"), ContentValues().apply { put(mac, "dd") }, "$mac = ?", arrayOf("aa")))
        // The table URI with no selection updates both rows.
        assertEquals(2, resolver.update(uri, ContentValues().apply { put(ConnectedDevicesDatabase.TimestampColumn, "300") }, null, null))
        // Row 2 holds bb, so a selection for cc on it deletes nothing.
        assertEquals(0, resolver.delete(Uri.withAppendedPath(uri, "2"), "$mac = ?", arrayOf("cc")))
        assertEquals(1, resolver.delete(Uri.withAppendedPath(uri, "1"), null, null))
        // After row 1 is gone, only row 2 remains for the table-wide delete.
        assertEquals(1, resolver.delete(uri, null, null))
        assertEquals(emptyList<String>(), column(uri, mac))
        assertUnknownUriThrows(uri)
        // The scan reads first-seen times back through the database helper.
        insert(uri, mac to "ee", ConnectedDevicesDatabase.TimestampColumn to "400")
        // findByMac returns the stored timestamp as the host's first-seen time.
        assertEquals("400", ConnectedDevicesDatabase(RuntimeEnvironment.getApplication()).findByMac("ee")!!.firstSeenTimeStamp)
    }

    @Test
    fun scanHistoryProviderGivesOneRowPerScanNewestFirst() {
        val uri = ScanDatabaseContentProvider.contentUri
        insert(uri, "KEY_TIMESTAMP" to "100", "KEY_IP_ADDRESS" to "10.0.0.1")
        insert(uri, "KEY_TIMESTAMP" to "100", "KEY_IP_ADDRESS" to "10.0.0.2")
        assertEquals("3", insert(uri, "KEY_TIMESTAMP" to "200", "KEY_IP_ADDRESS" to "10.0.0.3"))
        assertEquals(listOf("200", "100"), column(uri, "KEY_TIMESTAMP"))
        // An id URI selects its row.
        assertEquals(listOf("200"), column(Uri.withAppendedPath(uri, "3"), "KEY_TIMESTAMP"))
        // Changing row 3's timestamp to 100 leaves a single scan in the listing.
        assertEquals(1, resolver.update(Uri.withAppendedPath(uri, "3"), ContentValues().apply { put("KEY_TIMESTAMP", "100") }, null, null))
        assertEquals(listOf("100"), column(uri, "KEY_TIMESTAMP"))
        // The update counts all three stored rows, even though the listing shows one scan.
        assertEquals(3, resolver.update(uri, ContentValues().apply { put("KEY_NAME", "n") }, null, null))
        // Row 1 now has KEY_NAME n, so the id and the selection together delete it.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(uri, "1"), "KEY_NAME = ?", arrayOf("n")))
        // The two remaining rows are removed.
        assertEquals(2, resolver.delete(uri, null, null))
        assertEquals(emptyList<String>(), column(uri, "KEY_TIMESTAMP"))
        assertUnknownUriThrows(uri)
    }
}
