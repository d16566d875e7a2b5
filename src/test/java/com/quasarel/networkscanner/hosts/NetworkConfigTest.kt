/*
 * Tests NetworkConfig's scan list and its defaults. buildScan takes a reuse flag, start and end
 * addresses, and three more flags, and its result's addresses lists every address in order, or
 * null for an invalid address. With a netmask set through the shadow DhcpInfo, the fourth argument
 * widens the scan to the start address's whole subnet. The defaults come from the shadowed Wi-Fi
 * connection.
 */
package com.quasarel.networkscanner.hosts

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import com.quasarel.networkscanner.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkConfigTest {
    private val context = RuntimeEnvironment.getApplication()
    private val config = NetworkConfig(context)

    @Test
    fun buildScanListsEveryAddressFromStartToEnd() {
        // The list runs straight across the octet boundary and keeps .255 and .0 addresses.
        assertEquals(listOf("10.0.0.254", "10.0.0.255", "10.0.1.0", "10.0.1.1"),
            config.buildScan(false, "10.0.0.254", "10.0.1.1", false, false, false).addresses())
        assertEquals(listOf("10.0.0.7"), config.buildScan(false, "10.0.0.7", "10.0.0.7", false, false, false).addresses())
        // An octet of 256 is out of range, so addresses is null.
        assertNull(config.buildScan(false, "10.0.0.256", "10.0.1.1", false, false, false).addresses())
    }

    @Test
    fun fullScanCoversTheSubnetOfTheStart() {
        val dhcpInfo = DhcpInfo()
        dhcpInfo.netmask = 0x00F0FFFF // 255.255.240.0, little-endian as Android gives it
        shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setDhcpInfo(dhcpInfo)
        val addresses = config.buildScan(false, "10.1.20.9", "10.1.20.9", true, false, false).addresses()!!
        assertEquals(listOf("10.1.16.1", "10.1.31.254"), listOf(addresses.first(), addresses.last()))
        assertEquals(4094, addresses.size)
    }

    @Test
    fun reuseHandsBackTheSameListUnlessTheInputChangedOrARefreshIsForced() {
        val first = config.buildScan(true, "10.0.0.1", "10.0.0.9", false, false, false)
        // With reuse on and the same input, the same instance comes back; a different end address
        // builds a new one.
        assertSame(first, config.buildScan(true, "10.0.0.1", "10.0.0.9", false, false, false))
        assertNotSame(first, config.buildScan(true, "10.0.0.1", "10.0.0.8", false, false, false))
        // A true fifth argument, and then a true sixth argument, each force a new list even though
        // the input is unchanged.
        val second = config.buildScan(true, "10.0.0.1", "10.0.0.9", false, true, false)
        assertNotSame(second, config.buildScan(true, "10.0.0.1", "10.0.0.9", false, false, true))
        // With reuse off, every call builds a new list.
        assertNotSame(config.buildScan(true, "10.0.0.1", "10.0.0.9", false, false, false),
            config.buildScan(false, "10.0.0.1", "10.0.0.9", false, false, false))
    }

    @Test
    fun defaultsComeFromTheDevicesNetwork() {
        // With no Wi-Fi connection set, both defaults are empty strings.
        assertEquals("", config.deviceAddress())
        assertEquals("", config.defaultEndAddress())
        Screen.connectWifi("192.0.2.57", "02:00:00:aa:bb:cc")
        assertEquals("192.0.2.57", config.deviceAddress())
        // The default end address keeps the device's first three octets and ends in .254.
        assertEquals("192.0.2.254", config.defaultEndAddress())
        assertEquals("TestNet", config.ssid())
    }
}
