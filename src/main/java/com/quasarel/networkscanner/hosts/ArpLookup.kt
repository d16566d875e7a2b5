package com.quasarel.networkscanner.hosts

import android.os.Build
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.StringTokenizer
import java.util.regex.Pattern

/**
 * Finds the MAC for one IP in the kernel neighbour table; any miss or error returns an entry whose
 * mac is empty.
 */
class ArpLookup {
    /**
     * Read output from 'ip neigh' command (Android 10+)
     */
    private fun readIpNeighOutput(targetIp: String): NeighborEntry {
        val resultNeighborEntry = NeighborEntry()

        var reader: BufferedReader? = null
        var process: Process? = null

        try {
            process = Runtime.getRuntime().exec("ip neigh")
            // Waits for the command to exit; a non-zero exit code yields an empty entry.
            process.waitFor()
            val exitCode = process.exitValue()

            if (exitCode == 0) {
                reader = BufferedReader(InputStreamReader(process.getInputStream()))
                val lines: List<String> = reader.readLines()

                for (line in lines) {
                    // Example: 127.0.0.1 dev wlan0  INCOMPLETE
                    //, 192.168.1.128 dev wlan0 lladdr 00:11:22:33:44:55 DELAY
                    if (line.contains("FAILED")) // skip unreachable or no MAC address lines
                        continue

                    //a MAC address/line exists, lets try to find it
                    if (line.contains("lladdr")) {
                        val st = StringTokenizer(line, " ")
                        // 1st token is IP address, 2nd is 'dev', 3rd is device, 4th is 'lladdr' or 'INCOMPLETE', 5th is MAC/unknown,  6th is state
                        if (st.countTokens() < 5) continue
                        val ipAddress = st.nextToken()
                        val device = st.nextToken()
                        val interfaceName = st.nextToken()
                        val addressType = st.nextToken()
                        val macAddress = st.nextToken()
                        if (ipAddress.isEmpty()) continue
                        // An empty target matches nothing; the first line with this IP and a valid
                        // MAC wins.
                        if (targetIp.isNotEmpty() && ipAddress == targetIp) {
                            // An all-zero MAC is treated as no address, and the search moves on to
                            // later lines.
                            if ((macAddress != "00:00:00:00:00:00"
                                        && isValidMac(macAddress))
                            ) {
                                // MAC address found
                                resultNeighborEntry.setIpAddress(ipAddress)
                                resultNeighborEntry.setDevice(device)
                                resultNeighborEntry.setInterfaceName(interfaceName)
                                resultNeighborEntry.setAddressType(addressType)
                                resultNeighborEntry.mac = macAddress
                                break
                            }
                        }
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } finally {
            // Closes the reader and the process's streams on every path, including after an
            // exception.
            if (reader != null) reader.close()
            process?.destroy()
        }
        return resultNeighborEntry
    }

    /**
     * Read /proc/net/arp file (Android 9 and below)
     */
    private fun readProcArpFile(targetIp: String): NeighborEntry {
        val resultNeighborEntry = NeighborEntry()
        var reader: BufferedReader? = null
        try {
            // Unlike the command path, this one reads a file directly and needs no process.
            reader = BufferedReader(FileReader("/proc/net/arp"))
            val lines: List<String> = reader.readLines()

            for (line in lines) {
                // IP address       HW type     Flags       HW address            Mask     Device
                // 192.168.1.1      0x1         0x2         00:11:22:33:44:55     *        wlan0
                val st = StringTokenizer(line, " ")
                // The header line has enough tokens, but its first token is not an IP, so it never
                // matches the target.
                if (st.countTokens() < 4) continue

                val ipAddress = st.nextToken()
                val hwType = st.nextToken()
                val flags = st.nextToken()
                val macAddress = st.nextToken()

                if (ipAddress.isEmpty()) continue

                if (targetIp.isNotEmpty() && ipAddress == targetIp) {
                    if ((macAddress != "00:00:00:00:00:00" && isValidMac(macAddress))) {
                        // MAC address found
                        resultNeighborEntry.setIpAddress(ipAddress)
                        resultNeighborEntry.setHwType(hwType)
                        resultNeighborEntry.setFlags(flags)
                        resultNeighborEntry.mac = macAddress
                        break
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (reader != null) {
                reader.close()
            }
        }
        return resultNeighborEntry
    }

    private fun isValidMac(macAddress: String?): Boolean {
        if (macAddress == null) return false

        // Six hex pairs joined by ':' or '-'; 00:11:22:33:44:55 matches, 0:11:22:33:44:55 does
        // not.
        val macPattern = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$"
        val pattern = Pattern.compile(macPattern)
        val matcher = pattern.matcher(macAddress)
        return matcher.matches()
    }

    /**
     * Read the MAC address from the internal ARP table using appropriate method based on Android version.
     * For Android 10+, uses 'ip neigh' command.
     * For Android 9 and below, reads /proc/net/arp file.
     * @param ipAddress IP Address we need MAC address for
     * @return NeighborEntry object
     */
    fun lookupArpEntry(ipAddress: String): NeighborEntry {
        // API 29 and above reads 'ip neigh', older versions read /proc/net/arp; both return the
        // same entry shape.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //we are on API 29+
            readIpNeighOutput(ipAddress)
        } else {
            readProcArpFile(ipAddress)
        }
    }

    companion object
}
