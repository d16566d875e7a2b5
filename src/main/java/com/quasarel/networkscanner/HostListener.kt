/*
 * Callback contract that reports a newly found host record separately from updates to one.
 */
package com.quasarel.networkscanner

import com.quasarel.networkscanner.hosts.HostRecord

interface HostListener {
    fun onHostFound(hostRecord: HostRecord)
    fun onHostUpdated(hostRecord: HostRecord)
}
