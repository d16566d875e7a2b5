/*
 * Holds one pie chart's counts by device type, vendor and access time, plus its label and
 * description.
 */
package com.quasarel.networkscanner.databases

import java.util.SortedMap

class PieChartData {
    var deviceTypeCounts: Map<String, Int> = mapOf("" to 0)
    var vendorCounts: Map<String, Int> = mapOf("" to 0)
    var accessTimeCounts: SortedMap<Int, Int> = sortedMapOf(Pair(-1, 0))
    var label : String = ""
    var description : String = ""
}
