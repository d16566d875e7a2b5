/*
 * Mutable record of one network host's address, identity and service details, each starting as an
 * empty string.
 */
package com.quasarel.networkscanner

class HostInfo {

    var hostname: String = ""

    var ipAddress: String = ""

    var macAddress: String = ""

    var vendor: String = ""

    var deviceModel: String = ""

    var firmware: String = ""

    var serviceInfo: String = ""

    var location: String = ""

}
