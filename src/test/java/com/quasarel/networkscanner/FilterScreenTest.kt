/*
 * Checks the MAC filter from the main screen. After a three-host scan, a mixed-case fragment
 * leaves only this device's row, and the status reads one of three shown with one filter. Clearing
 * the field and filtering again brings all three rows back. Filtering finishes later, so each
 * press waits on the status text.
 */
package com.quasarel.networkscanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilterScreenTest {
    @Test
    fun filterByMacFragmentShowsOnlyMatchingRows() {
        Screen.connectWifi("127.0.0.1", "02:00:00:aa:bb:cc")
        val screen = Screen()
        screen.scan("127.0.0.1", "127.0.0.3")
        assertEquals(3, screen.rows().size)
        screen.type(R.id.filterMac, "AA:bb")
        screen.press(R.id.filterButton)
        screen.waitFor { screen.text(R.id.status).contains("shown") }
        assertEquals("1 of 3 hosts shown, 1 filters", screen.text(R.id.status))
        assertTrue(screen.rows().single().contains("127.0.0.1"))
        screen.type(R.id.filterMac, "")
        screen.press(R.id.filterButton)
        screen.waitFor { screen.text(R.id.status).startsWith("3 of 3") }
        assertEquals(3, screen.rows().size)
    }
}
