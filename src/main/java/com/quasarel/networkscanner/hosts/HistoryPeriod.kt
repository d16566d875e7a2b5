package com.quasarel.networkscanner.hosts

/**
 * Enum for history period filtering
 */
enum class HistoryPeriod {
    /**
     * Period used to filter history; ALL is the unfiltered choice.
     */
    ALL,
    TODAY,
    SEVEN_DAYS,
    THIRTY_DAYS
}
