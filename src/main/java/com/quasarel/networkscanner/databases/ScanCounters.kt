package com.quasarel.networkscanner.databases

class ScanCounters {
    var deviceCount: Int = 0
    var portCount: Int = 0

    /**
     * The argument is discarded, so nothing set here can be read back.
     */
    fun setTitle(s: String) {
        // The value is not kept.
    }
}
