/*
 * Holds the mutable filter state; the defaults mean no filtering: empty strings, no device types,
 * period ALL.
 */
package com.quasarel.networkscanner.hosts

import java.util.EnumSet

class HostFilters {
        var filterNew = false
        var filterActive = false
        val deviceTypes = EnumSet.noneOf(DeviceTypes::class.java)
        var period = HistoryPeriod.ALL
        var nameFilter = ""
        var macFilter = ""
        var ipFilter = ""
        var activeFilterCount = 0
}
