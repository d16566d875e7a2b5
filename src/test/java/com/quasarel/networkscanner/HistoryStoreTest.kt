/*
 * Tests the history and store dialogs opened from the main screen's buttons. historyLines opens
 * the history dialog and reads each adapter item as a string. The history test runs two scans and,
 * after each one, waits until the scan table holds one more row. It expects two lines ending in
 * the network name, newest first, and an empty list after the neutral button clears the history.
 * The store test renders every row of the store adapter and checks prices, the strike-through and
 * the trial period. It also checks that a row reused for another item loses the trial text.
 */
package com.quasarel.networkscanner

import android.app.AlertDialog
import android.graphics.Paint
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.quasarel.networkscanner.databases.ScanDatabaseContentProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HistoryStoreTest {
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun historyLines(screen: Screen): List<String> {
        screen.press(R.id.historyButton)
        val adapter = dialog().listView.adapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    @Test
    fun historyListsPastScansNewestFirstAndClearEmptiesIt() {
        Screen.connectWifi("127.0.0.1", "02:00:00:aa:bb:cc")
        val screen = Screen()
        for (scan in 1..2) {
            screen.scan("127.0.0.1", "127.0.0.2")
            screen.waitFor {
                // Saving the scan finishes after the status changes, so the test waits until the
                // provider's row count equals the loop number.
                screen.activity.contentResolver.query(ScanDatabaseContentProvider.contentUri, null, null, null, null)!!
                    .use { it.count == scan }
            }
            // Keeps the second scan at least a second after the first, so the two history lines
            // differ.
            Thread.sleep(1000)
        }
        val lines = historyLines(screen)
        assertEquals(2, lines.size)
        // Newest first is checked by comparing whole lines as strings; both lines end the same, so
        // their order comes from the leading part.
        assertTrue(lines.toString(), lines.all { it.endsWith("  TestNet") } && lines[0] > lines[1])
        screen.click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL))
        assertEquals(emptyList<String>(), historyLines(screen))
    }

    @Test
    fun storeListsTheSubscriptionAndTheDiscountedProduct() {
        val screen = Screen()
        screen.press(R.id.storeButton)
        val adapter = dialog().listView.adapter
        // A null convertView makes the adapter inflate a new row. The FrameLayout only serves as a
        // parent for layout parameters.
        val rows = (0 until adapter.count).map { adapter.getView(it, null, FrameLayout(screen.activity)) }
        fun View.text(id: Int) = findViewById<TextView>(id)
        // The discounted product is the one row whose discounted price is visible; single fails if
        // none or more than one are.
        val product = rows.single { it.text(R.id.textViewSkuDiscountedPrice).visibility == View.VISIBLE }
        assertEquals("€4.99", product.text(R.id.textViewSkuPrice).text.toString())
        assertTrue(product.text(R.id.textViewSkuPrice).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals("€2.99", product.text(R.id.textViewSkuDiscountedPrice).text.toString())
        val subscription = rows.single { it !== product }
        assertEquals("€0.99/1Month", subscription.text(R.id.textViewSkuPrice).text.toString())
        assertEquals("Trial period: 7Day", subscription.text(R.id.textViewSkuTrialPeriod).text.toString())
        // The list recycles rows: the product drawn into the subscription's row has no trial.
        val recycled = adapter.getView(rows.indexOf(product), subscription, FrameLayout(screen.activity))
        // An empty trial text shows that getView resets fields left over from the row it reuses.
        assertEquals("", recycled.text(R.id.textViewSkuTrialPeriod).text.toString())
    }
}
