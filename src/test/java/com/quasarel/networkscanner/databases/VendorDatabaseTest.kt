/*
 * Checks vendor lookup before and after prepareDatabase. Before preparing, even a known prefix
 * reads Unknown; prepareDatabase returns null on success. After it, the known prefix resolves to a
 * vendor name, and unknown prefixes still read Unknown. formatBssidPrefix turns a colon MAC into
 * the upper-case, dash-separated key.
 */
package com.quasarel.networkscanner.databases

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VendorDatabaseTest {
    @Test
    fun preparedDatabaseNamesKnownPrefixesOnly() {
        val database = VendorDatabase(RuntimeEnvironment.getApplication())
        assertEquals("Unknown", database.lookupVendor("B8-27-EB"))
        assertNull(database.prepareDatabase())
        assertEquals("Raspberry Pi Foundation", database.lookupVendor(database.formatBssidPrefix("b8:27:eb:12:34:56")))
        assertEquals("Unknown", database.lookupVendor("FF-FF-FF"))
        // Stamped, so a second prepare keeps the copy.
        assertNull(database.prepareDatabase())
        assertEquals("Raspberry Pi Foundation", database.lookupVendor("B8-27-EB"))
    }
}
