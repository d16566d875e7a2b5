/*
 * Holds the MAC address found for one looked-up IP; mac stays an empty string when no table entry
 * matched.
 */
package com.quasarel.networkscanner.hosts

class NeighborEntry {
    var mac: String = ""

    fun setIpAddress(ipAddress: String) {}
    fun setDevice(device: String) {}
    fun setInterfaceName(interfaceName: String) {}
    fun setAddressType(addressType: String) {}

    // For /proc/net/arp parsing
    fun setFlags(flags: String) {}
    fun setHwType(hwType: String) {}

    /**
     * True when mac has been set to a non-empty value.
     */
    fun hasMac(): Boolean {
        return !(mac.isEmpty())
    }
}
