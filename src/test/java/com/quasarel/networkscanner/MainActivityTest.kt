/*
 * Tests the main screen end to end. It covers the theme and stored language at start, a scan of
 * three loopback addresses where two run small servers, the error toasts for bad input, and
 * stopping a long scan. serve keeps every ServerSocket it opens in servers, and closeServers
 * closes them after each test. Without that, the address and port would still be bound when the
 * next test binds them again.
 */
package com.quasarel.networkscanner

import android.graphics.Color
import android.widget.Button
import com.quasarel.networkscanner.databases.ScanDatabaseContentProvider
import com.quasarel.networkscanner.preferences.PreferenceHelper
import com.quasarel.networkscanner.gui.ColorTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val servers = ArrayList<ServerSocket>()

    @After
    fun closeServers() = servers.forEach { it.close() }

    private fun serve(address: String, port: Int, reply: String) = servers.add(Screen.serve(address, port, reply))

    @Test
    fun startAppliesThemeAndStoredLanguage() {
        PreferenceHelper(RuntimeEnvironment.getApplication()).save("de", false, ColorTheme.DARK)
        val screen = Screen()
        // With the DARK theme saved, the scan button's text is expected to take this color.
        assertEquals(Color.parseColor("#FF9800"), screen.activity.findViewById<Button>(R.id.scanButton).currentTextColor)
        assertEquals("de", screen.activity.resources.configuration.locales[0].language)
    }

    @Test
    fun scanListsReachableHostsIdentifiesThemAndSavesThem() {
        Screen.connectWifi("127.0.0.1", "02:00:00:aa:bb:cc")
        // A listener on port 9100 that sends nothing is enough for this host to be shown as a
        // Printer.
        serve("127.0.0.2", 9100, "")
        // A 401 reply with a Basic realm makes that realm the row's first line, so the third row
        // starts with TestRouter.
        serve("127.0.0.3", 80, "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"TestRouter\"\r\nContent-Length: 0\r\n\r\n")
        val screen = Screen()
        screen.scan("127.0.0.1", "127.0.0.3")
        assertEquals("3 hosts found", screen.text(R.id.status))
        val rows = screen.rows()
        assertTrue(rows[0], rows[0].contains("127.0.0.1") && rows[0].contains("02:00:00:aa:bb:cc") && rows[0].contains("Phone"))
        assertTrue(rows[1], rows[1].contains("127.0.0.2") && rows[1].contains("Printer"))
        assertTrue(rows[2], rows[2].startsWith("TestRouter\n127.0.0.3") && rows[2].contains("First seen 2"))
        screen.waitFor {
            // The count(*) projection returns one row holding the number of saved hosts. Saving
            // ends after the status changes, so the test waits for three.
            screen.activity.contentResolver.query(ScanDatabaseContentProvider.contentUri, arrayOf("count(*)"), null, null, null)!!
                .use { it.moveToFirst() && it.getInt(0) == 3 }
        }
    }

    @Test
    fun scanWithoutAValidAddressShowsTheError() {
        val screen = Screen()
        screen.press(R.id.scanButton)
        screen.waitFor { ShadowToast.shownToastCount() > 0 }
        // With both fields empty the message ends right after the colon; later, both addresses are
        // joined with a dash.
        assertEquals("Invalid IP address: ", ShadowToast.getTextOfLatestToast())
        screen.type(R.id.startAddress, "127.0.0.1")
        screen.type(R.id.endAddress, "127.0.0")
        screen.press(R.id.scanButton)
        screen.waitFor { ShadowToast.shownToastCount() > 1 }
        assertEquals("Invalid IP address: 127.0.0.1 - 127.0.0", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stopEndsALongScanKeepingTheRowsFound() {
        val screen = Screen()
        screen.type(R.id.startAddress, "127.0.0.1")
        // This range spans 1022 addresses, so a count below 1020 shows the stop took effect well
        // before the end.
        screen.type(R.id.endAddress, "127.0.3.254")
        screen.press(R.id.scanButton)
        screen.waitFor { screen.rows().isNotEmpty() }
        screen.press(R.id.stopButton)
        screen.waitFor { screen.text(R.id.status).endsWith("hosts found") }
        // The status reads as a number followed by hosts found, so the text before the first space
        // is the count.
        val found = screen.text(R.id.status).substringBefore(" ").toInt()
        assertTrue("$found", found in 1 until 1020)
        assertEquals(found, screen.rows().size)
    }
}
