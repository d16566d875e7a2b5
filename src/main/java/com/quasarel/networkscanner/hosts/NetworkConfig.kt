/*
 * Reads the current Wi-Fi connection and DHCP data from WifiManager and turns them into dotted
 * IPv4 text and scan ranges. Addresses move through three forms: Android's little-endian Int, an
 * unsigned Long in network byte order for arithmetic, and the dotted string. fromLittleEndian,
 * toNumber and toAddress convert between these forms. buildScan is the entry point for a scan and
 * caches its last result in the companion, which all instances share.
 */
package com.quasarel.networkscanner.hosts

import android.content.Context
import android.net.wifi.WifiManager

/**
 * The device's Wi-Fi network as Android reports it. Every getter gives "" when it is not known.
 */
@Suppress("DEPRECATION")
class NetworkConfig(context: Context) {
    /**
     * The application context is used so the manager holds no activity.
     */
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * The system reports the SSID in quotes, so the surrounding quotes are stripped.
     */
    fun ssid(): String = wifiManager.connectionInfo?.ssid?.removeSurrounding("\"") ?: ""

    fun bssid(): String = wifiManager.connectionInfo?.bssid ?: ""

    fun deviceAddress(): String = formatAddress(wifiManager.connectionInfo?.ipAddress ?: 0)

    fun deviceMac(): String = wifiManager.connectionInfo?.macAddress ?: ""

    fun gatewayAddress(): String = formatAddress(wifiManager.dhcpInfo?.gateway ?: 0)

    /**
     * The last host address of the device's subnet, e.g. 192.168.1.254 in 192.168.1.0/24.
     */
    fun defaultEndAddress(): String {
        val device = toNumber(deviceAddress()) ?: return ""
        return toAddress(lastHost(device, mask()))
    }

    /**
     * The addresses to probe: every IPv4 address from [start] to [end] inclusive; with [fullScan]
     * every host address of the subnet that [start] is in, from the first to the last, and [end]
     * is ignored. With [reuse] the list is kept, and the next call with [reuse] for the same range
     * hands it back unless [inputChanged] (the range was filled in anew from this device's
     * network, which may have changed) or [forceRefresh] asks for a fresh one. addresses() is
     * null when an address is not an IPv4 address.
     */
    fun buildScan(reuse: Boolean, start: String, end: String, fullScan: Boolean,
                  inputChanged: Boolean, forceRefresh: Boolean): ScanTargets {
        // The key joins all three inputs, so a changed range or mode misses the cache.
        val key = listOf(start, end, fullScan).toString()
        lastScan?.let { if (reuse && !inputChanged && !forceRefresh && it.first == key) return it.second }
        var first = toNumber(start)
        var last = toNumber(end)
        if (fullScan && first != null) {
            val mask = mask()
            last = lastHost(first, mask)
            first = (first and mask) + 1
        }
        // A reversed range, with start above end, gives an empty list rather than null.
        val targets = ScanTargets(if (first == null || last == null) null else (first..last).map(::toAddress))
        if (reuse) lastScan = key to targets
        return targets
    }

    /** The subnet mask as a number; a /24 when the network gives none. */
    private fun mask(): Long {
        val mask = fromLittleEndian(wifiManager.dhcpInfo?.netmask ?: 0)
        return if (mask == 0L) 0xFFFFFF00L else mask
    }

    /** The last host address of the subnet of [address]: all host bits set, less one. */
    private fun lastHost(address: Long, mask: Long): Long = (address or (mask xor 0xFFFFFFFFL)) - 1

    /** Android gives IPv4 addresses as little-endian ints. */
    private fun fromLittleEndian(address: Int): Long = Integer.reverseBytes(address).toLong() and 0xFFFFFFFFL

    /**
     * 0 is what WifiManager reports for no address, and it shows as "".
     */
    private fun formatAddress(littleEndian: Int): String =
        if (littleEndian == 0) "" else toAddress(fromLittleEndian(littleEndian))

    /**
     * The four bytes are taken from high to low, so 3232235786 gives 192.168.1.10.
     */
    private fun toAddress(number: Long): String = (3 downTo 0).joinToString(".") { ((number shr (8 * it)) and 0xFF).toString() }

    private fun toNumber(address: String): Long? {
        // The return inside the inlined map leaves toNumber at the first non-numeric part, so ""
        // or "a.b.c.d" gives null.
        val parts = address.split(".").map { it.toIntOrNull() ?: return null }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return null
        return parts.fold(0L) { number, part -> (number shl 8) or part.toLong() }
    }

    class ScanTargets(private val addresses: List<String>?) {
        fun addresses(): List<String>? = addresses
    }

    companion object {
        /**
         * The cache is shared by all instances and never cleared, so it outlives the activity that
         * built it.
         */
        private var lastScan: Pair<String, ScanTargets>? = null
    }
}
