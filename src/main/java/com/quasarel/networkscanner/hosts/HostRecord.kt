/*
 * Carries progress from a scan or filter pass to a HostListener. ScanState tells MainActivity
 * whether to move the progress bar or only add a row.
 */
package com.quasarel.networkscanner.hosts

/**
 * One report to a HostListener: the host (null on the finishing records), its index [count] of
 * [total], the scan state, the scan's timestamp and, while finding, the hosts reachable so far.
 */
class HostRecord(val host: HostProperty?, val count: Int, val total: Int, val state: ScanState,
                 val timeStamp: String, val reachable: Int = 0)

enum class ScanState { FINDING, STOPPING, FINDING_FINISHED, FILTERING, FILTERING_FINISHED }
