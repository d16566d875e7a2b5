/*
 * Checks small rules used by the scan: latency texts and buckets, device-type texts, timestamp
 * text, numeric sorting of hosts, and how isHttpAuth reads a realm from a 401 reply.
 */
package com.quasarel.networkscanner

import com.quasarel.networkscanner.databases.pingBucket
import com.quasarel.networkscanner.hosts.DeviceTypes
import com.quasarel.networkscanner.hosts.HostProperty
import com.quasarel.networkscanner.hosts.isHttpAuth
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun latencyBucketsAndTypeTextsFollowTheirOrder() {
        val context = RuntimeEnvironment.getApplication()
        // Shows the bucket edges: 50 is in the first bucket, 51 starts the second, 300 ends the
        // third, 301 is above it, and -1 is Unknown.
        assertEquals(listOf("Unknown", "0-50 ms", "51-100 ms", "101-300 ms", ">300 ms"),
            listOf(-1, 50, 51, 300, 301).map { getLatencyText(context, it) })
        // pingBucket gives the upper edge of a host's bucket: 51 becomes 100, and 300 stays 300.
        // Values above the last edge, such as 301, and -1 come back unchanged.
        assertEquals(listOf(-1, 50, 100, 300, 301), listOf(-1L, 50, 51, 300, 301).map { pingBucket(HostProperty().apply { pingTime = it }) })
        // Types without their own text, such as SMART_BOX here, fall back to Unknown.
        assertEquals(listOf("Router", "Phone", "Unknown"), listOf(DeviceTypes.GATEWAY, DeviceTypes.THIS_DEVICE, DeviceTypes.SMART_BOX)
            .map { getDeviceTypeText(context, HostProperty().apply { deviceType = it }) })
        assertEquals("N/A", formatTimestamp(""))
    }

    @Test
    fun hostsSortByNumericAddress() {
        val hosts = listOf("192.168.0.1", "10.0.0.10", "10.0.0.9", "10.0.0.200").map { HostProperty().apply { address = it } }
        assertEquals(listOf("10.0.0.9", "10.0.0.10", "10.0.0.200", "192.168.0.1"), hosts.sorted().map { it.address })
    }

    @Test
    fun realmIsTakenOnlyFromAHeaderWithOneKeyValue() {
        val reply = "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: %s\r\nContent-Length: 0\r\n\r\n"
        Screen.serve("127.0.0.4", 80, reply.format("Basic realm=\"Router\"")).use {
            Screen.serve("127.0.0.5", 80, reply.format("Digest realm=\"a\", nonce=\"b\"")).use {
                // A Basic header with one key gives its realm. A Digest header with two key-value
                // pairs, and an address with no server, both give an empty string.
                assertEquals(listOf("Router", "", ""), listOf("127.0.0.4", "127.0.0.5", "127.0.0.6").map { isHttpAuth(it, 500) })
            }
        }
        // A server that takes the connection and never answers gives no realm once the read times out.
        ServerSocket(80, 50, InetAddress.getByName("127.0.0.7")).use {
            var realm: String? = null
            // A daemon thread joined for at most ten seconds makes a call that never returns fail
            // the assertion instead of blocking the test run.
            thread(isDaemon = true) { realm = isHttpAuth("127.0.0.7", 500) }.join(10_000)
            assertEquals("", realm)
        }
    }
}
