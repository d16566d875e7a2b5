/*
 * Lists three pie chart kinds; @Keep stops code shrinking from removing or renaming them.
 */
package com.quasarel.networkscanner.databases

import androidx.annotation.Keep

@Keep
enum class PieChartDistribution {
    PIE_CHART_DEVICE_TYPE,
    PIE_CHART_VENDOR,
    PIE_CHART_ACCES_TIME
}
