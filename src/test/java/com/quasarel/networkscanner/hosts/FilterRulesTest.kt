/*
 * Tests HostFinder.applyFilters with HostFilters built by the apply*Filter functions from real
 * widgets. The listener collects each host reported as found and keeps the last update. visible
 * clears that list, runs the filter and checks that the last update is FILTERING_FINISHED, with a
 * count equal to the number of hosts reported. It then returns their addresses in order. host sets
 * each first-seen time a given number of hours before now, so period filters are tested against
 * the real clock.
 */
package com.quasarel.networkscanner.hosts

import android.widget.EditText
import android.widget.Spinner
import android.widget.ArrayAdapter
import android.widget.Switch
import com.quasarel.networkscanner.HostListener
import com.quasarel.networkscanner.preferences.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilterRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val found = ArrayList<HostRecord>()
    private var finished: HostRecord? = null
    private val finder = HostFinder(context, object : HostListener {
        override fun onHostFound(hostRecord: HostRecord) { found.add(hostRecord) }
        override fun onHostUpdated(hostRecord: HostRecord) { finished = hostRecord }
    }, BeepPlayer(), PreferenceHelper(context))
    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    private val hourMillis = 3_600_000L

    private fun host(address: String, name: String = "", mac: String = "", type: DeviceTypes = DeviceTypes.UNKNOWN,
                     ageHours: Long = 0, new: Boolean = false) = HostProperty().apply {
        this.address = address; this.name = name; this.mac = mac; deviceType = type; isHostNew = new
        firstSeenTimeStamp = (System.currentTimeMillis() - ageHours * hourMillis).toString()
        // A fixed scan timestamp lets the finishing update's timestamp be checked.
        timeStamp = "42"
    }

    private fun visible(hosts: List<HostProperty>, filters: HostFilters): List<String> {
        found.clear()
        // The assertions follow straight after the call, so the listener must have been called
        // before applyFilters returns.
        finder.applyFilters(hosts, filters)
        assertEquals(ScanState.FILTERING_FINISHED, finished!!.state)
        assertEquals(found.size, finished!!.count)
        return found.map { it.host!!.address }
    }

    private fun field(text: String) = EditText(context).apply { setText(text) }

    @Test
    fun textFiltersMatchSubstringsIgnoringCaseAndAllMustHold() {
        val hosts = listOf(host("10.0.0.1", "Living Room TV", "aa:bb:cc:00:00:01"),
            host("10.0.1.2", "Kitchen", "AA:BB:CC:00:00:02"), host("10.0.1.3", "room", "dd:ee:ff:00:00:03"))
        val filters = HostFilters()
        applyNameFilter(filters, field("ROOM"))
        assertEquals(listOf("10.0.0.1", "10.0.1.3"), visible(hosts, filters))
        applyMacFilter(filters, field("Aa:Bb"))
        applyIpFilter(filters, field("0.1."))
        assertEquals(listOf<String>(), visible(hosts, filters))
        assertEquals(3, filters.activeFilterCount)
        val macAndIp = HostFilters()
        applyNameFilter(macAndIp, field(""))
        applyMacFilter(macAndIp, field("aa:bb"))
        applyIpFilter(macAndIp, field("0.1."))
        assertEquals(listOf("10.0.1.2"), visible(hosts, macAndIp))
        assertEquals(2, macAndIp.activeFilterCount)
    }

    @Test
    fun periodWindowsRollBackFromNow() {
        val hosts = listOf(host("10.0.0.1", ageHours = 23), host("10.0.0.2", ageHours = 25),
            host("10.0.0.3", ageHours = 7 * 24 + 1), host("10.0.0.4", ageHours = 31 * 24))
        val spinner = Spinner(context)
        // The adapter gives the spinner four positions, so setSelection can reach each period.
        spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, listOf("All", "Today", "7 days", "30 days"))
        // The hosts are 23, 25, 169 and 744 hours old. All keeps 4 and counts no filter; Today
        // keeps 1; 7 days keeps 2; 30 days keeps 3, since 744 hours is 31 days.
        val counts = (0..3).map { position ->
            spinner.setSelection(position)
            val filters = HostFilters()
            applyPeriodFilter(filters, spinner)
            assertEquals(if (position == 0) 0 else 1, filters.activeFilterCount)
            visible(hosts, filters).size
        }
        assertEquals(listOf(4, 1, 2, 3), counts)
    }

    @Test
    fun typeSwitchesAddWhenCheckedAndRemoveWhenUnchecked() {
        val hosts = listOf(host("10.0.0.1", type = DeviceTypes.PRINTER), host("10.0.0.2", type = DeviceTypes.COMPUTER),
            host("10.0.0.3"))
        val printer = Switch(context).apply { isChecked = true }
        val computer = Switch(context).apply { isChecked = true }
        val filters = HostFilters()
        applyDeviceTypeFilter(filters, printer, DeviceTypes.PRINTER)
        applyDeviceTypeFilter(filters, computer, DeviceTypes.COMPUTER)
        assertEquals(listOf("10.0.0.1", "10.0.0.2"), visible(hosts, filters))
        computer.isChecked = false
        applyDeviceTypeFilter(filters, computer, DeviceTypes.COMPUTER)
        assertEquals(listOf("10.0.0.1"), visible(hosts, filters))
        assertEquals(2, filters.activeFilterCount)
    }

    @Test
    fun newOnlyKeepsHostsSeenForTheFirstTime() {
        val filters = HostFilters()
        applyNewFilter(filters, Switch(context))
        val hosts = listOf(host("10.0.0.1", new = true), host("10.0.0.2"))
        assertEquals(2, visible(hosts, filters).size)
        applyNewFilter(filters, Switch(context).apply { isChecked = true })
        assertEquals(listOf("10.0.0.1"), visible(hosts, filters))
        assertEquals("42", finished!!.timeStamp)
    }

    @Test
    fun anEmptyListFinishesWithNoTimestamp() {
        assertEquals(listOf<String>(), visible(emptyList(), HostFilters()))
        assertEquals("", finished!!.timeStamp)
        assertEquals(0, finished!!.total)
    }
}
