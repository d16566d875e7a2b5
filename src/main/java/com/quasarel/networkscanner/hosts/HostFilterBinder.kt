/*
 * Copies the current state of the Android filter widgets into a shared HostFilters object, with
 * one function per criterion. Each function that finds its criterion set marks the filters active
 * and adds one to activeFilterCount. Nothing here resets that count or the text fields, so the
 * object should be fresh or reset before each pass.
 */
package com.quasarel.networkscanner.hosts

import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch

fun applyNameFilter(filters: HostFilters, etInListFilterName: EditText) {
    // An empty field leaves any earlier nameFilter value in place rather than clearing it.
    if (etInListFilterName.text.isNotEmpty()) {
        filters.nameFilter = etInListFilterName.text.toString()
        filters.filterActive = true
        filters.activeFilterCount++
    }
}

fun applyMacFilter(filters: HostFilters, etInListFilterMac: EditText) {
    if (etInListFilterMac.text.isNotEmpty()) {
        filters.macFilter = etInListFilterMac.text.toString()
        filters.filterActive = true
        filters.activeFilterCount++
    }
}

fun applyDeviceTypeFilter(filters: HostFilters, switchFilter: Switch, deviceType: DeviceTypes) {
    if (switchFilter.isChecked) {
        filters.deviceTypes.add(deviceType)
        filters.filterActive = true
        filters.activeFilterCount++
    } else {
        filters.deviceTypes.remove(deviceType)
    }

}

fun applyNewFilter(filters: HostFilters, switchFilterIsHostNew: Switch) {
    if (switchFilterIsHostNew.isChecked) {
        filters.filterNew = true
        filters.filterActive = true
        filters.activeFilterCount++
    }

}

fun applyPeriodFilter(filters: HostFilters, spinnerFilter: Spinner) {
    val spinnerPos = spinnerFilter.selectedItemPosition
    // Position 0 means no restriction, so only later positions count as an active filter.
    if (spinnerPos > 0) {
        filters.filterActive = true
        filters.activeFilterCount++
    }

    // Each position from 0 to 3 maps to a period, for example 2 gives SEVEN_DAYS; other positions
    // leave the period unchanged but still count.
    when (spinnerPos) {
        0 -> filters.period = HistoryPeriod.ALL
        1 -> filters.period = HistoryPeriod.TODAY
        2 -> filters.period = HistoryPeriod.SEVEN_DAYS
        3 -> filters.period = HistoryPeriod.THIRTY_DAYS
    }
}

fun applyIpFilter(filters: HostFilters, etInListFilterIpAddress: EditText) {
    if (etInListFilterIpAddress.text.isNotEmpty()) {
        filters.ipFilter = etInListFilterIpAddress.text.toString()
        filters.filterActive = true
        filters.activeFilterCount++
    }
}
